/*
 * Caregiver edit screen built on the caregiver set-up form. It fills the form from the session's
 * caregiver, hides the date row and checks the session's current patient in the list. On Done it
 * validates, saves and makes the caregiver the active role. Patients come from the database and
 * each added patient is written at once, so Done has nothing left to save for them.
 */
package com.pelletix.hemo.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;

import java.util.List;

import core.SessionManager;
import database.DatabaseHelper;
import model.CaregiverProfile;
import model.PatientProfile;

/**
 * Edits the caregiver profile, adds patients and picks which patient the app shows.
 * With extra "SwitchUser" a patient with a stored caregiver profile switches to it.
 */
public class EditCaregiver extends CaregiverProfileSetup
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(R.string.title_caregiver_profile);

        CaregiverProfile caregiver = SessionManager.getInstance().getCaregiver();
        // An id of "-1" counts as no stored caregiver, so the fields stay empty then.
        if (caregiver != null && !"-1".equals(caregiver.getId()))
        {
            firstNameField.setText(caregiver.getFirstName());
            lastNameField.setText(caregiver.getLastName());
            emailField.setText(caregiver.getEmail());
        }
        findViewById(R.id.caregiver_date_layout).setVisibility(android.view.View.GONE);

        PatientProfile current = SessionManager.getInstance().getCurrentPatient();
        // The null test sits in the loop condition, so with no current patient nothing is checked.
        // Every row whose patient id matches is checked.
        for (int i = 0; current != null && i < patients.size(); i++)
        {
            if (patients.get(i).getPatientId().equals(current.getPatientId()))
            {
                patientList.setItemChecked(i, true);
            }
        }
    }

    @Override
    protected boolean isFirstSetup()
    {
        return false;
    }

    /** The patients stored in the database. */
    @Override
    protected List<PatientProfile> loadPatients()
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        List<PatientProfile> stored = db.getPatients();
        db.close();
        return stored;
    }

    /** Patients added here are saved at once. */
    @Override
    protected void onPatientAdded(PatientProfile patient)
    {
        savePatients(java.util.Collections.singletonList(patient));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.done_menu_withoutsafety, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_done)
        {
            // When validation fails the tap is still consumed (true), and the screen stays open
            // with its input.
            if (!validateInput())
            {
                Toast.makeText(this, R.string.EditProfile_enter_info, Toast.LENGTH_LONG).show();
                return true;
            }
            // The save comes before the role switch and finish, and RESULT_OK tells the opener
            // that the caregiver was stored.
            saveCaregiver();
            HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.CAREGIVER);
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
