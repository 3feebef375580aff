package models;

/**
 * One timed reading of a tracker series (heart rate or steps per minute) used by the report.
 */
public class TimeValue {

    private final long time;
    private final double value;

    public TimeValue(long time, double value) {
        this.time = time;
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }
}
