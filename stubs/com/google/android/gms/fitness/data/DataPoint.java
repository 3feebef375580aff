// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataPoint (play-services-fitness is
// not served here): one reading of a data type over a time interval.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource dataSource;
    private long startNanos;
    private long endNanos;
    private final Map<String, Value> values = new LinkedHashMap<>();

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field f : dataSource.getDataType().getFields()) {
            values.put(f.getName(), new Value(f.getFormat()));
        }
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        Value v = values.get(field.getName());
        if (v == null) {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        return v;
    }

    public static final class Builder {
        private final DataPoint point;
        private boolean built;

        private Builder(DataSource dataSource) {
            point = new DataPoint(dataSource);
        }

        /**
         * Unlike the Fit library, whose builder throws IllegalStateException when changed after
         * build, this stub's setters keep working after build and change the point that build
         * already returned.
         */
        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            point.startNanos = unit.toNanos(startTime);
            point.endNanos = unit.toNanos(endTime);
            return this;
        }

        /** Sets an integer field, e.g. the steps of a step-count point (as a tracker app writes them). */
        public Builder setField(Field field, int value) {
            point.getValue(field).set(value);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            point.getValue(field).set(activity);
            return this;
        }

        public DataPoint build() {
            if (built) {
                throw new IllegalStateException("DataPoint#build should not be called multiple times.");
            }
            built = true;
            return point;
        }
    }
}
