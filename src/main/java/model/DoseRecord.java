/*
 * Carries one dose line in memory: its row ids, the lot and expiry of the vials, IU per vial and
 * vial count, plus a drug name and image path. Several getters are aliases over the same two
 * numbers, and getTotalIu multiplies them in long arithmetic.
 */
package model;

import android.content.Context;

import java.io.Serializable;

/**
 * One dose line of an infusion (vials of one lot): a row of table dose. New records are written with
 * the infusion (DatabaseHelper.insertInfusion / insertDose), so the constructor stores nothing.
 */
public class DoseRecord implements Serializable {

    private String id;
    private String infusionId;
    private String expirationDate;
    private String lotNumber;
    private int units;
    private int quantity;
    private String drugName;
    private String imagePath;

    public DoseRecord() {
    }

    /**
     * Sets only expiry, lot, units and quantity; id, infusionId, drugName and imagePath stay null
     * until their setters are called, and the context is not kept.
     */
    public DoseRecord(String expirationDate, String lotNumber, int units, int quantity, Context context) {
        this.expirationDate = expirationDate;
        this.lotNumber = lotNumber;
        this.units = units;
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }

    /**
     * Alias of getId, so callers using either name read the same row id.
     */
    public String getDoseId() {
        return getId();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfusionId() {
        return infusionId;
    }

    public void setInfusionId(String infusionId) {
        this.infusionId = infusionId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    /** IU per vial. */
    public int getUnits() {
        return units;
    }

    /**
     * Same value as getUnits, as is getUnitsPerVial below.
     */
    public int getIu() {
        return getUnits();
    }

    public int getUnitsPerVial() {
        return getUnits();
    }

    public void setUnits(int units) {
        this.units = units;
    }

    /** Number of identical vials. */
    public int getQuantity() {
        return quantity;
    }

    /**
     * getCount and getVialCount both return the quantity field.
     */
    public int getCount() {
        return getQuantity();
    }

    public int getVialCount() {
        return getQuantity();
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** Units times quantity. */
    public long getTotalIu() {
        // Widened to long before multiplying so large values do not overflow int; for example 2000
        // IU per vial times 3 vials gives 6000.
        return (long) units * quantity;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
