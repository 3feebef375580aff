package com.pelletix.hemo;

import android.content.Context;

import database.DatabaseHelper;
import model.PatientProfile;

/** What finishing the first-launch setup leaves: a saved patient (1, Sam Jones) and the "isFirstLaunch" preference. */
public final class ReturningPatient
{
    private ReturningPatient()
    {
    }

    public static void save(Context app)
    {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        patient.setFirstName("Sam");
        patient.setLastName("Jones");
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.savePatient(patient);
        db.close();
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("isFirstLaunch", "Done").commit();
    }
}
