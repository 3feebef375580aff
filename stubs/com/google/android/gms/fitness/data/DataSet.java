// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataSet (play-services-fitness is not
// served here): the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public static final class Builder {
        private final DataSet set;

        private Builder(DataSource dataSource) {
            set = new DataSet(dataSource);
        }

        /**
         * Only data types are compared here. The real builder requires a matching data source and
         * also checks the point.
         */
        public Builder add(DataPoint point) {
            if (!point.getDataType().equals(set.getDataType())) {
                throw new IllegalArgumentException("Data point of type " + point.getDataType()
                        + " does not match the data set's type " + set.getDataType());
            }
            set.points.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
