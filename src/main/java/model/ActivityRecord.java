/*
 * Holds one logged activity: a row of the Activity table, tied to a PatientAttribute entry through
 * patientAttributeId. The full constructor saves the row through DatabaseHelper as soon as the
 * object is built. The empty constructor gives an object that nothing stores. Apart from id,
 * patientAttributeId and activityName, the fields have getters only, so they can be filled only by
 * the full constructor.
 */
package model;

import android.content.Context;

import java.io.Serializable;

import database.DatabaseHelper;

/** A logged activity: a row of table Activity, pointing to its PatientAttribute entry. */
public class ActivityRecord implements Serializable {

    /**
     * No constructor here assigns id; within this class only setId does.
     */
    private String id;
    private String patientAttributeId;
    private long activityDate;
    private long startTime;
    private long endTime;
    private String entryType;
    private String duration;
    private String activityName;
    private String note;
    private String sessionName;
    private String userType;
    /**
     * Sync flag kept as the int it was given.
     */
    private int isSynced;

    public ActivityRecord() {
    }

    /** Creates the activity and stores it at once under the given PatientAttribute entry. */
    public ActivityRecord(String patientAttributeId, long activityDate, long startTime, long endTime, String entryType,
                          String duration, String activityName, String note, String sessionName, Context context,
                          String userType, int isSynced) {
        // Every field is assigned before the insert, because insertActivity receives this object
        // and reads it.
        this.patientAttributeId = patientAttributeId;
        this.activityDate = activityDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.entryType = entryType;
        this.duration = duration;
        this.activityName = activityName;
        this.note = note;
        this.sessionName = sessionName;
        this.userType = userType;
        this.isSynced = isSynced;
        // Opens a new helper, inserts and closes on the calling thread for each record, so
        // building a record writes to the database.
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        db.insertActivity(this);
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

    /**
     * Gives the same value as getPatientAttributeId, since the PatientAttribute entry is the
     * session.
     */
    public String getSessionId() {
        return getPatientAttributeId();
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

    /** "offline" (entered by hand), "online" (Google Fit) or "isBriratec" (tracker). */
    public String getEntryType() {
        return entryType;
    }

    /** Duration in milliseconds, as text. */
    public String getDuration() {
        return duration;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getNote() {
        return note;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getUserType() {
        return userType;
    }

    public int getIsSynced() {
        return isSynced;
    }
}
