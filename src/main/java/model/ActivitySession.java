/*
 * Holds one PatientAttribute row, the header that other records point to. The full constructor
 * stores the row through DatabaseHelper right away. The empty constructor and setters build or
 * change an object without touching the database.
 */
package model;

import android.content.Context;

import java.io.Serializable;

import database.DatabaseHelper;

/**
 * A row of table PatientAttribute: the entry header (patient, name, date-time text, notes) that
 * bleed, infusion, activity, steps and intensity rows point to with patientAttributeID.
 */
public class ActivitySession implements Serializable {

    /**
     * Null until setId assigns it.
     */
    private String id;
    private String patientId;
    private String name;
    private String dateTime;
    private String notes;
    private String status;

    public ActivitySession() {
    }

    /** Creates the entry and stores it at once; getId() then gives the new row id. */
    public ActivitySession(String patientId, String name, String dateTime, String notes, String status,
                           Context context) {
        // Fields are set before insertSession, which reads them from this object.
        this.patientId = patientId;
        this.name = name;
        this.dateTime = dateTime;
        this.notes = notes;
        this.status = status;
        // A helper is opened and closed for this one insert, on the caller's thread.
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        db.insertSession(this);
        db.close();
    }

    public String getId() {
        return id;
    }

    /**
     * Same value as getId.
     */
    public String getEntryId() {
        return getId();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists all six fields; a null field prints as "null".
        return "ActivitySession{id=" + id + ", patientId=" + patientId + ", name=" + name
                + ", dateTime=" + dateTime + ", notes=" + notes + ", status=" + status + "}";
    }
}
