// Stand-in for Google Fit's com.google.android.gms.fitness.request.SessionReadRequest
// (play-services-fitness is not served here): the sessions (by name) and data types to read in a
// time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Carries a millisecond interval and an optional session name; data types passed to read stay in
 * the builder and never reach the request, whereas Google Fit returns their data with each
 * session.
 */
public final class SessionReadRequest {

    private final long startMillis;
    private final long endMillis;
    private final String sessionName;

    private SessionReadRequest(Builder b) {
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        sessionName = b.sessionName;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /** Name the sessions must have, or null for all sessions. */
    public String getSessionName() {
        return sessionName;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private String sessionName;
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder setSessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public SessionReadRequest build() {
            if (startMillis <= 0) {
                throw new IllegalArgumentException("Invalid start time: " + startMillis);
            }
            if (endMillis <= 0 || endMillis < startMillis) {
                throw new IllegalArgumentException("Invalid end time: " + endMillis);
            }
            return new SessionReadRequest(this);
        }
    }
}
