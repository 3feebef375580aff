/*
 * Holds a patient's factor supply as one serializable bundle: product name and id, lot, expiry,
 * total and remaining IU, the order reminder text and the monitoring flag. The two amounts are
 * nullable Integers so that unset can be told apart from zero; the int getters turn unset into 0,
 * while getTotalSupply returns the raw value. setStartQuantity and setRemainingQuantity are
 * int-taking aliases of the two amount setters.
 */
package model;

import java.io.Serializable;

/** A patient's factor supply (one row per patient in table FactorSupply), passed between the supply screens. */
public class FactorData implements Serializable {

    private String patientId;
    private String factorId;
    private String factorName;
    private String lotNumber;
    private String expDate;
    /**
     * Nullable so that an unset total is distinct from a stored 0; getTotalSupply exposes that
     * null.
     */
    private Integer totalSupply;
    private Integer amountLeft;
    private String orderReminder;
    private Integer supplyMonitoring;

    public FactorData() {
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getFactorId() {
        return factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public String getFactorName() {
        return factorName;
    }

    /** The factor product, as the screens pass it on under "factor_type". */
    public String getFactorType() {
        return getFactorName();
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    /** Total supply in IU; 0 when unset. */
    public int getTotalQuantity() {
        // Unboxing a null Integer would throw NullPointerException, hence the explicit check.
        return totalSupply != null ? totalSupply : 0;
    }

    public Integer getTotalSupply() {
        return totalSupply;
    }

    public void setTotalSupply(Integer totalSupply) {
        this.totalSupply = totalSupply;
    }

    /**
     * Autoboxes the int, so after this call getTotalSupply is never null.
     */
    public void setStartQuantity(int startQuantity) {
        setTotalSupply(startQuantity);
    }

    /** Supply left in IU; 0 when unset. */
    public int getAmountLeft() {
        // Same null guard as getTotalQuantity: an amountLeft of 250 returns 250, a null one
        // returns 0.
        return amountLeft != null ? amountLeft : 0;
    }

    public void setAmountLeft(Integer amountLeft) {
        this.amountLeft = amountLeft;
    }

    public void setRemainingQuantity(int remainingQuantity) {
        setAmountLeft(remainingQuantity);
    }

    public String getOrderReminder() {
        return orderReminder;
    }

    public void setOrderReminder(String orderReminder) {
        this.orderReminder = orderReminder;
    }

    /** 1 = supply monitoring on, 0 = off, null/-1 = unset. */
    public Integer getSupplyMonitoring() {
        return supplyMonitoring;
    }

    public void setSupplyMonitoring(Integer supplyMonitoring) {
        this.supplyMonitoring = supplyMonitoring;
    }
}
