/*
 * Holds a patient's profile fields and, through a Context set with setContext, reloads itself from
 * the database. Each of the three load methods opens a fresh DatabaseHelper, reads into this
 * object and closes it again, and each returns silently when the context or id is missing, so
 * setId and setContext must be called first. context and entries are transient, so after
 * deserialization the context is null and entries is null until loadEntries runs again; the other
 * fields, including the photo bytes, travel with the object.
 */
package model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;

/**
 * A patient: the profile held by SessionManager, read by PatientLoader and stored by DatabaseHelper.
 */
public class PatientProfile implements Serializable {

    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String dateOfBirth;
    private String gender;
    private String height;
    private String weight;
    private String hemoType;
    private String factorType;
    private String factorId;
    /**
     * Raw image bytes; getPhoto and getImage return this same array.
     */
    private byte[] photo;
    private boolean optIn;
    private String role;
    private transient Context context;
    /**
     * Starts empty and is replaced, not appended to, by loadEntries.
     */
    private transient List<ActivitySession> entries = new ArrayList<>();

    public PatientProfile() {
    }

    public String getId() {
        return id;
    }

    public String getPatientId() {
        return getId();
    }

    public String getUserId() {
        return getId();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSurname() {
        return getLastName();
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** First and last name joined by a space. */
    public String getName() {
        // Null parts become empty strings and trim removes the joining space, so a first name Ann
        // with no last name gives "Ann", and two nulls give an empty string.
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        return (first + " " + last).trim();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHemoType() {
        return hemoType;
    }

    public void setHemoType(String hemoType) {
        this.hemoType = hemoType;
    }

    public String getFactorType() {
        return factorType;
    }

    public void setFactorType(String factorType) {
        this.factorType = factorType;
    }

    /** The patient's factor product (its factor type), as the supply rows name it. */
    public String getFactorName() {
        return getFactorType();
    }

    public String getFactorId() {
        return factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getImage() {
        return getPhoto();
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public boolean isOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show in this profile.
     */
    public List<ActivitySession> getEntries() {
        return entries;
    }

    /** Reads the stored patient row again into this object. */
    public void loadDetails() {
        if (context == null || id == null) {
            return;
        }
        // The helper is opened and closed within this call, and readPatient receives this object
        // to read the stored row into.
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        db.readPatient(id, this);
        db.close();
    }

    /** Reads the patient's factor-supply settings (the product id of the stored supply) into this object. */
    public void loadSettings() {
        if (context == null || id == null) {
            return;
        }
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        // The helper is closed right after the read, before the returned values are used.
        android.content.ContentValues supply = db.getFactorSupply(id);
        db.close();
        // A factorId already set is kept: the stored one is copied only when this object has none
        // and the supply row holds one.
        if (factorId == null && supply != null && supply.getAsString("factorId") != null) {
            factorId = supply.getAsString("factorId");
        }
    }

    /** Reads the patient's logged entries (PatientAttribute rows), newest last. */
    public void loadEntries() {
        if (context == null || id == null) {
            return;
        }
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        // Assigns the list returned by getSessions, replacing any earlier list.
        entries = db.getSessions(id);
        db.close();
    }

    @Override
    public String toString() {
        // Leaves out email, height, weight, factorId, role and the photo.
        return "PatientProfile{id=" + id + ", firstName=" + firstName + ", lastName=" + lastName
                + ", dateOfBirth=" + dateOfBirth + ", gender=" + gender + ", hemoType=" + hemoType
                + ", factorType=" + factorType + ", optIn=" + optIn + "}";
    }
}
