package models;

/**
 * One activity row of the report CSV: date text, activity name, duration in milliseconds (as
 * text) and notes.
 */
public class ActivityDuration {

    private final String date;
    private final String activityName;
    private final String duration;
    private final String notes;

    public ActivityDuration(String date, String activityName, String duration, String notes) {
        this.date = date;
        this.activityName = activityName;
        this.duration = duration;
        this.notes = notes;
    }

    public String getDate() {
        return date;
    }

    public String getActivityName() {
        return activityName;
    }

    /** Duration in milliseconds, as stored in the Activity table. */
    public String getDuration() {
        return duration;
    }

    public String getNotes() {
        return notes;
    }
}
