/*
 * Holds one logged bleed: a row of table bleed, tied to a PatientAttribute entry through
 * patientAttributeId. The full constructor stores the row through DatabaseHelper while the object
 * is built. The empty constructor and the setters leave the database untouched. getLocationText
 * builds the text shown for the bleed's place from the location and the site fields.
 */
package model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import database.DatabaseHelper;

/** A logged bleed: a row of table bleed, pointing to its PatientAttribute entry. */
public class BleedRecord implements Serializable {

    /**
     * No constructor here assigns id; within this class only setId does.
     */
    private String id;
    private String patientAttributeId;
    private String location;
    private String painScale;
    private String severity;
    private String type;
    /**
     * A long value kept exactly as given to the constructor or setter.
     */
    private long timestamp;
    private String image;
    private String thumbnail;
    private String primaryDetailedSite;
    private String primarySite;
    private String secondarySite;

    public BleedRecord() {
    }

    /** Creates the bleed and stores it at once under the given PatientAttribute entry. */
    public BleedRecord(String patientAttributeId, String location, String painScale, String severity, String type,
                       long timestamp, String image, String thumbnail, Context context,
                       String primaryDetailedSite, String primarySite, String secondarySite) {
        // Every field is assigned before insertBleed, which receives this object.
        this.patientAttributeId = patientAttributeId;
        this.location = location;
        this.painScale = painScale;
        this.severity = severity;
        this.type = type;
        this.timestamp = timestamp;
        this.image = image;
        this.thumbnail = thumbnail;
        this.primaryDetailedSite = primaryDetailedSite;
        this.primarySite = primarySite;
        this.secondarySite = secondarySite;
        // Opens a new helper, inserts and closes on the calling thread during construction.
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        db.insertBleed(this);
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
     * Same value as getPatientAttributeId, the entry this bleed belongs to.
     */
    public String getSessionId() {
        return getPatientAttributeId();
    }

    public void setPatientAttributeId(String patientAttributeId) {
        this.patientAttributeId = patientAttributeId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /** The location for display; with details, the detailed and secondary sites are added when known. */
    public String getLocationText(boolean withDetails) {
        // A null location starts as an empty string. Without details the result is the location
        // alone, e.g. "Knee".
        StringBuilder text = new StringBuilder(location != null ? location : "");
        if (withDetails) {
            // The detailed site is added only when it is non-empty and differs from the location
            // ignoring case. With "Knee" and "knee" it is skipped; with "Left knee" it gives
            // "Knee, Left knee". primarySite never takes part in this text.
            if (!TextUtils.isEmpty(primaryDetailedSite) && !primaryDetailedSite.equalsIgnoreCase(location)) {
                text.append(", ").append(primaryDetailedSite);
            }
            // A non-empty secondary site always follows. For example, "Knee", "Left knee" and
            // "Thigh" give "Knee, Left knee, Thigh".
            if (!TextUtils.isEmpty(secondarySite)) {
                text.append(", ").append(secondarySite);
            }
        }
        return text.toString();
    }

    public String getPainScale() {
        return painScale;
    }

    public void setPainScale(String painScale) {
        this.painScale = painScale;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPrimaryDetailedSite() {
        return primaryDetailedSite;
    }

    public void setPrimaryDetailedSite(String primaryDetailedSite) {
        this.primaryDetailedSite = primaryDetailedSite;
    }

    public String getPrimarySite() {
        return primarySite;
    }

    public void setPrimarySite(String primarySite) {
        this.primarySite = primarySite;
    }

    public String getSecondarySite() {
        return secondarySite;
    }

    public void setSecondarySite(String secondarySite) {
        this.secondarySite = secondarySite;
    }
}
