// Stand-in for Google Fit's com.google.android.gms.fitness.request.DataDeleteRequest
// (play-services-fitness is not served here): which data and sessions to delete in a time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Carries a millisecond interval and the data types and sessions to delete in it. addSession
 * checks each session against the interval set so far, so setTimeInterval must be called first.
 */
public final class DataDeleteRequest {

    private final long startMillis;
    private final long endMillis;
    private final List<DataType> dataTypes;
    private final List<Session> sessions;

    private DataDeleteRequest(Builder b) {
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        dataTypes = Collections.unmodifiableList(b.dataTypes);
        sessions = Collections.unmodifiableList(b.sessions);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<Session> sessions = new ArrayList<>();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder addSession(Session session) {
            if (session.getStartTime(TimeUnit.MILLISECONDS) < startMillis
                    || session.getEndTime(TimeUnit.MILLISECONDS) > endMillis) {
                throw new IllegalArgumentException("Session " + session.getName() + " is outside the time interval");
            }
            sessions.add(session);
            return this;
        }

        public DataDeleteRequest build() {
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Must specify a valid time interval");
            }
            return new DataDeleteRequest(this);
        }
    }
}
