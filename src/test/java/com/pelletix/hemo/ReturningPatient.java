/*
 * Seeds the database and shared preferences so a test can start the app as a returning patient.
 * save writes the patient row and its factor supply in one DatabaseHelper session, then commits
 * four preference files.
 */
package com.pelletix.hemo;

import android.content.Context;

import core.SessionManager;
import database.DatabaseHelper;
import model.FactorData;
import model.PatientProfile;

/**
 * What finishing the first-launch setup as a patient with local storage leaves: the patient row
 * (1, Sam Jones, factor Xyntha) and its factor supply as the setup's screens write them, the
 * patient role, and the preferences of the setup's screens.
 */
public final class ReturningPatient
{
    private ReturningPatient()
    {
    }

    public static void save(Context app)
    {
        // The same id "1" links the patient row, the supply row and the patientid preference in
        // hemoConfig.
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        patient.setFirstName("Sam");
        patient.setLastName("Jones");
        patient.setEmail("sam@example.com");
        patient.setDateOfBirth("5/6/1990");
        patient.setGender("Male");
        patient.setHeight("5 9");
        patient.setWeight("70");
        patient.setHemoType("A");
        patient.setFactorType("Xyntha");
        FactorData supply = new FactorData();
        supply.setPatientId("1");
        supply.setFactorName("Xyntha");
        supply.setTotalSupply(1000);
        // Total supply and amount left are equal, so the supply starts full.
        supply.setAmountLeft(1000);
        supply.setOrderReminder("200");
        supply.setSupplyMonitoring(1);
        // open must come before the saves, and close after them.
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.savePatient(patient);
        db.saveFactorData(supply);
        db.close();
        // commit writes synchronously, so every value is stored before the app under test starts.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isCaregiver", false)
                .putString("isFirstLaunch", "Done").putLong("appStartDateTime", SessionManager.now())
                .putInt("session_count", 100).commit();
        app.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).edit().putString("currentUser", "PATIENT")
                .putString("patientid", "1").putString("consentStatus", "NO").commit();
        app.getSharedPreferences("deviceSettings", Context.MODE_PRIVATE).edit().putString("storageType", "local")
                .putString("storagePath", "/HemMobile/").commit();
        app.getSharedPreferences("permissionRequests", Context.MODE_PRIVATE).edit()
                .putBoolean("ACTIVITY_RECOGNITION", true).commit();
    }
}
