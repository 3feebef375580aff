/*
 * Models one infusion entry as a serializable bean: its ids, the total IU, chosen and custom
 * treatment text, a long timestamp, factor and hemoType text, and four site fields. Many getters
 * are aliases for one field, so getSessionId, getPatientId and getActivityId all return
 * patientAttributeId, and getSiteDetail, getSiteDetails and getSiteCode all return coordinates.
 * Some getters and setters use different names for the same field (setInjectionLocation and
 * getLocation, setInfusionFactor and getFactorType, setTreatmentCustomString and
 * getOtherTreatment), which matters when searching for usages.
 */
package model;

import java.io.Serializable;

/**
 * A logged infusion: a row of table infusion, pointing to its PatientAttribute entry. The site is kept
 * as injectionLocation (site name), bodyPosition (area), bodyType (site type) and coOrdinates (site code
 * or detail).
 */
public class InfusionRecord implements Serializable {

    private String id;
    private String patientAttributeId;
    private String injectionLocation;
    /**
     * A primitive long, so an infusion built with the no-argument constructor reads as 0 rather
     * than null.
     */
    private long totalInfusionIU;
    private String treatmentCustomString;
    private String treatment;
    private long timestamp;
    private String infusionFactor;
    private String hemoType;
    private String bodyPosition;
    private String bodyType;
    private String coordinates;

    public InfusionRecord() {
    }

    /**
     * Leaves id and patientAttributeId null; they are set afterwards with setId and
     * setPatientAttributeId.
     */
    public InfusionRecord(String injectionLocation, Long totalInfusionIU, String treatmentCustomString,
                          String treatment, long timestamp, String infusionFactor, String hemoType,
                          String bodyPosition, String bodyType, String coordinates) {
        this.injectionLocation = injectionLocation;
        // The boxed total may be null; it becomes 0 because the field is a primitive and unboxing
        // null would throw.
        this.totalInfusionIU = totalInfusionIU != null ? totalInfusionIU : 0L;
        this.treatmentCustomString = treatmentCustomString;
        this.treatment = treatment;
        this.timestamp = timestamp;
        this.infusionFactor = infusionFactor;
        this.hemoType = hemoType;
        this.bodyPosition = bodyPosition;
        this.bodyType = bodyType;
        this.coordinates = coordinates;
    }

    public String getId() {
        return id;
    }

    public String getInfusionId() {
        return getId();
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The PatientAttribute entry of this infusion. */
    public String getPatientAttributeId() {
        return patientAttributeId;
    }

    public String getSessionId() {
        return getPatientAttributeId();
    }

    /**
     * Returns the PatientAttribute entry id, the same value as getSessionId.
     */
    public String getPatientId() {
        return getPatientAttributeId();
    }

    public String getActivityId() {
        return getPatientAttributeId();
    }

    public void setPatientAttributeId(String patientAttributeId) {
        this.patientAttributeId = patientAttributeId;
    }

    public String getLocation() {
        return injectionLocation;
    }

    public String getSiteName() {
        return getLocation();
    }

    public void setInjectionLocation(String injectionLocation) {
        this.injectionLocation = injectionLocation;
    }

    public long getTotalInfusionIU() {
        return totalInfusionIU;
    }

    public void setTotalInfusionIU(long totalInfusionIU) {
        this.totalInfusionIU = totalInfusionIU;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    /**
     * The free-text treatment, kept apart from the chosen treatment value in treatment.
     */
    public String getOtherTreatment() {
        return treatmentCustomString;
    }

    public String getCustomTreatment() {
        return getOtherTreatment();
    }

    public void setTreatmentCustomString(String treatmentCustomString) {
        this.treatmentCustomString = treatmentCustomString;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFactorType() {
        return infusionFactor;
    }

    public void setInfusionFactor(String infusionFactor) {
        this.infusionFactor = infusionFactor;
    }

    public String getHemoType() {
        return hemoType;
    }

    public void setHemoType(String hemoType) {
        this.hemoType = hemoType;
    }

    public String getBodyPosition() {
        return bodyPosition;
    }

    public String getSiteArea() {
        return getBodyPosition();
    }

    public void setBodyPosition(String bodyPosition) {
        this.bodyPosition = bodyPosition;
    }

    public String getSiteType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    /**
     * Returns the coordinates field; getSiteDetails and getSiteCode below delegate here.
     */
    public String getSiteDetail() {
        return coordinates;
    }

    public String getSiteDetails() {
        return getSiteDetail();
    }

    public String getSiteCode() {
        return getSiteDetail();
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String toString() {
        // Prints all twelve fields, with the site type and site code under the labels siteType and
        // site.
        return "InfusionRecord{id=" + id + ", patientAttributeId=" + patientAttributeId + ", location="
                + injectionLocation + ", totalIU=" + totalInfusionIU + ", treatment=" + treatment + ", custom="
                + treatmentCustomString + ", timestamp=" + timestamp + ", factor=" + infusionFactor + ", hemoType="
                + hemoType + ", bodyPosition=" + bodyPosition + ", siteType=" + bodyType + ", site=" + coordinates
                + "}";
    }
}
