/*
 * Represents one steps reading linked to a PatientAttribute entry, and its full constructor writes
 * it to the database at once. The date and times are longs and the step count is text; those three
 * times have getters but no setters, so only the constructor sets them.
 */
package model;

import android.content.Context;

import java.io.Serializable;

import database.DatabaseHelper;

/** A steps count read from a fitness source: a row of table StepsActivity, pointing to its PatientAttribute entry. */
public class StepsActivity implements Serializable {

    private String id;
    private String patientAttributeId;
    private long activityDate;
    private long startTime;
    private long endTime;
    /**
     * Kept as text, not a number, so no count range is enforced here.
     */
    private String steps;
    private String activityName;

    /**
     * Leaves every field unset and stores nothing, unlike the other constructor.
     */
    public StepsActivity() {
    }

    /** Creates the steps entry and stores it at once under the given PatientAttribute entry. */
    public StepsActivity(String patientAttributeId, long activityDate, long startTime, long endTime, String steps,
                         String activityName, Context context) {
        this.patientAttributeId = patientAttributeId;
        this.activityDate = activityDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.activityName = activityName;
        // Runs after every field is assigned, so insertSteps sees a fully populated object; id is
        // still null here because the constructor never sets it.
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        db.insertSteps(this);
        db.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientAttributeId() {
        return patientAttributeId;
    }

    public void setPatientAttributeId(String patientAttributeId) {
        this.patientAttributeId = patientAttributeId;
    }

    public long getActivityDate() {
        return activityDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}
