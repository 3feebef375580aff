// Stand-in for Google Fit's com.google.android.gms.fitness.data.Session (play-services-fitness is not
// served here): a named time interval of one activity.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Holds a session's name, identifier, description, activity and times, kept in milliseconds and
 * set through Builder.
 */
public final class Session {

    private String name;
    private String identifier;
    private String description;
    private String activity;
    private long startMillis;
    private long endMillis;

    private Session() {
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        /**
         * build returns this same object rather than a copy, so setters called after build change
         * sessions already built, whereas Google Fit builds a new Session each time.
         */
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.endMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            if (session.startMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (session.endMillis != 0 && session.endMillis < session.startMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            if (session.identifier == null) {
                session.identifier = (session.name == null ? "" : session.name) + session.startMillis;
            }
            return session;
        }
    }
}
