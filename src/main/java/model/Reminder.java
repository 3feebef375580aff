/*
 * Carries one reminder between the calendar screens and table Reminder, with every value, numbers
 * included, held as a String. repeat, alert and notes start with defaults, so a new reminder has
 * repeat "-1", alert "0" and empty notes, while the other fields start null. Several setters are
 * aliases (setDay, setTimeAmPm, setNote, setUserId), and setEventType also overwrites
 * reminderType, so whichever of setReminderType and setEventType is called last decides
 * reminderType.
 */
package model;

import java.io.Serializable;

/** A reminder as picked on the calendar and stored in table Reminder; numeric values are kept as text. */
public class Reminder implements Serializable {

    private String reminderId;
    private String reminderType;
    private String date;
    private String dayName;
    /**
     * Hour, minutes, seconds and amPm are separate text fields; the class does not check them
     * against each other or against any hour range.
     */
    private String hour;
    private String minutes;
    private String seconds;
    private String amPm;
    /** Repeat in days; "-1" = not chosen yet (stored as 0 = never). */
    private String repeat = "-1";
    /** Alert offset in minutes; 0 = at the time of the event. */
    private String alert = "0";
    /**
     * Empty rather than null, so getNotes returns null only if setNotes is given null.
     */
    private String notes = "";
    private String patientId;
    private String eventType;
    private String requestCode;
    private String status;

    public Reminder() {
    }

    /** Reminder id; "-1" = not stored yet */
    public String getReminderId() {
        return reminderId;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    public String getReminderType() {
        return reminderType;
    }

    public void setReminderType(String reminderType) {
        this.reminderType = reminderType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    /**
     * Alias of setDayName; there is no matching getDay.
     */
    public void setDay(String dayName) {
        setDayName(dayName);
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getAmPm() {
        return amPm;
    }

    public void setAmPm(String amPm) {
        this.amPm = amPm;
    }

    public void setTimeAmPm(String amPm) {
        setAmPm(amPm);
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNote(String notes) {
        setNotes(notes);
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * setUserId and getUserId read and write the same patientId field.
     */
    public void setUserId(String patientId) {
        setPatientId(patientId);
    }

    public String getUserId() {
        return getPatientId();
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        // Both fields take the same value; calling setReminderType afterwards makes them differ
        // again.
        this.eventType = eventType;
        this.reminderType = eventType;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
