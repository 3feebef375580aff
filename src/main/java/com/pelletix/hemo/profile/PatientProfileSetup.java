package com.pelletix.hemo.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelletix.hemo.logging.EditTotalSupply;

import java.util.ArrayList;

import core.SessionManager;
import database.DatabaseHelper;
import model.PatientProfile;

/**
 * First-launch patient profile: the profile form of EditProfileNew for the new patient, then on
 * to the factor supply set-up (EditTotalSupply in the new-user flow).
 */
public class PatientProfileSetup extends EditProfileNew
{
    /** Message 0 closes this screen (sent by OptionalSettings when set-up is done). */
    public static Handler mainHandler;
    /** Screens of the set-up flow that EditFactorSupply closes at its end. */
    public static ArrayList<Activity> activeActivities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle icicle)
    {
        if (!getIntent().hasExtra("_id"))
        {
            // The first patient of a fresh database.
            getIntent().putExtra("_id", "1");
        }
        createBlankPatient(getIntent().getStringExtra("_id"));
        super.onCreate(icicle);
        activeActivities.add(this);
        mainHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.what == 0)
                {
                    // Set-up is over: later Settings "Done" taps must not repeat its last steps.
                    mainHandler = null;
                    finish();
                }
            }
        };
    }

    /** Stores an empty profile under id unless one exists, so the form starts from empty fields. */
    private void createBlankPatient(String id)
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        if (!db.readPatient(id, new PatientProfile()))
        {
            PatientProfile blank = new PatientProfile();
            blank.setId(id);
            blank.setFirstName("");
            blank.setLastName("");
            blank.setEmail("");
            blank.setDateOfBirth("");
            blank.setGender("");
            blank.setHeight("");
            blank.setWeight("");
            blank.setHemoType("A");
            blank.setFactorType("");
            db.savePatient(blank);
        }
        db.close();
    }

    @Override
    public void saveProfile()
    {
        super.saveProfile();
        PatientProfile patient = SessionManager.getInstance().getCurrentPatient();
        AgeVerification.age = AgeVerification.fromBirthDate(patient.getDateOfBirth());

        Intent intent = new Intent(getApplicationContext(), EditTotalSupply.class);
        intent.putExtra("factor_type", patient.getFactorType());
        intent.putExtra("patientId", patient.getPatientId());
        intent.putExtra("newUserFactorSupplyFlow", true);
        intent.putExtra("activitycoming", "PatientProfileSetup");
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        activeActivities.remove(this);
        super.onDestroy();
    }
}
