package com.pelletix.hemo.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import core.BaseActivity2;
import core.SessionManager;
import database.DatabaseHelper;
import model.CaregiverProfile;
import model.PatientProfile;

/**
 * First-launch caregiver profile: the caregiver's name, e-mail and birth date and the patients
 * cared for (kept in HemMobile.pendingItems until set-up is done), then on to SetupOptIn.
 * With extra "SwitchUser" a patient becomes a caregiver and returns to the main screen.
 */
public class CaregiverProfileSetup extends BaseActivity2
{
    /** Message 0 closes this screen (sent by OptionalSettings when set-up is done). */
    public static Handler finishHandler;

    protected EditText firstNameField, lastNameField, emailField;
    protected TextView birthDateField;
    protected ListView patientList;
    protected List<PatientProfile> patients;
    protected ArrayAdapter<String> patientNames;
    protected boolean switchUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caregiver_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.txt_title);
        title.setText(R.string.title_caregiver_profile);
        setSupportActionBar(toolbar);

        switchUser = getIntent().getBooleanExtra("SwitchUser", false);
        firstNameField = findViewById(R.id.caregiver_firstname);
        lastNameField = findViewById(R.id.caregiver_lastname);
        emailField = findViewById(R.id.caregiver_email);
        birthDateField = findViewById(R.id.caregiver_date);
        patientList = findViewById(R.id.list_patients);
        findViewById(R.id.caregiver_date_layout).setOnClickListener(v -> showBirthDatePicker());
        findViewById(R.id.btn_add_patient).setOnClickListener(v -> showAddPatientDialog());

        patients = loadPatients();
        patientNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<>());
        patientList.setAdapter(patientNames);
        refreshPatientList();

        if (isFirstSetup())
        {
            finishHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    if (msg.what == 0)
                    {
                        // Set-up is over: later Settings "Done" taps must not repeat its last steps.
                        finishHandler = null;
                        finish();
                    }
                }
            };
        }
    }

    /** True during the first-launch set-up, which OptionalSettings ends through finishHandler. */
    protected boolean isFirstSetup()
    {
        return !switchUser;
    }

    /** The patients shown in the list: during set-up the ones entered so far, when switching the stored ones. */
    protected List<PatientProfile> loadPatients()
    {
        if (switchUser)
        {
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.open();
            List<PatientProfile> stored = db.getPatients();
            db.close();
            return stored;
        }
        if (HemMobile.pendingItems == null)
        {
            HemMobile.pendingItems = new ArrayList<>();
        }
        return HemMobile.pendingItems;
    }

    protected void refreshPatientList()
    {
        patientNames.clear();
        for (PatientProfile patient : patients)
        {
            patientNames.add(patient.getFirstName() + " " + patient.getLastName());
        }
        patientNames.notifyDataSetChanged();
        if (!patients.isEmpty() && patientList.getCheckedItemPosition() == ListView.INVALID_POSITION)
        {
            patientList.setItemChecked(0, true);
        }
    }

    private void showBirthDatePicker()
    {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) ->
                birthDateField.setText((month + 1) + "/" + day + "/" + year),
                today.get(Calendar.YEAR) - 30, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Asks for a patient's first and last name and hemophilia type and adds the patient. */
    private void showAddPatientDialog()
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 24, 48, 0);
        final EditText first = new EditText(this);
        first.setHint(R.string.label_first_name);
        final EditText last = new EditText(this);
        last.setHint(R.string.label_last_name);
        final RadioGroup hemoType = new RadioGroup(this);
        hemoType.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton typeA = new RadioButton(this);
        typeA.setText("A");
        typeA.setId(R.id.radioA);
        RadioButton typeB = new RadioButton(this);
        typeB.setText("B");
        typeB.setId(R.id.radioB);
        hemoType.addView(typeA);
        hemoType.addView(typeB);
        hemoType.check(R.id.radioA);
        form.addView(first);
        form.addView(last);
        form.addView(hemoType);

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_patient)
                .setView(form)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String firstName = first.getText().toString().trim();
                    String lastName = last.getText().toString().trim();
                    if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName))
                    {
                        Toast.makeText(this, R.string.EditProfile_enter_info, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PatientProfile patient = new PatientProfile();
                    patient.setId(nextPatientId());
                    patient.setFirstName(firstName);
                    patient.setLastName(lastName);
                    patient.setHemoType(hemoType.getCheckedRadioButtonId() == R.id.radioB ? "B" : "A");
                    patient.setEmail("");
                    patient.setDateOfBirth("");
                    patient.setGender("");
                    patient.setHeight("");
                    patient.setWeight("");
                    patient.setFactorType("");
                    patients.add(patient);
                    onPatientAdded(patient);
                    refreshPatientList();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A new patient was entered; during set-up it is saved when set-up is done. */
    protected void onPatientAdded(PatientProfile patient)
    {
    }

    /** One more than the highest patient id stored or entered. */
    private String nextPatientId()
    {
        int highest = 0;
        List<PatientProfile> known = new ArrayList<>(patients);
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        known.addAll(db.getPatients());
        db.close();
        for (PatientProfile patient : known)
        {
            try
            {
                highest = Math.max(highest, Integer.parseInt(patient.getPatientId()));
            }
            catch (NumberFormatException e)
            {
                // ids that are not numbers do not count
            }
        }
        return String.valueOf(highest + 1);
    }

    /** Stores the given patients. */
    protected void savePatients(List<PatientProfile> toSave)
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        for (PatientProfile patient : toSave)
        {
            db.savePatient(patient);
        }
        db.close();
    }

    /** Checks the form: names, birth date (set-up only) and a patient are needed, a given e-mail must be valid. */
    protected boolean validateInput()
    {
        String email = emailField.getText().toString().trim();
        boolean birthDateNeeded = findViewById(R.id.caregiver_date_layout).getVisibility() == android.view.View.VISIBLE;
        return !TextUtils.isEmpty(firstNameField.getText().toString().trim())
                && (!birthDateNeeded || !TextUtils.isEmpty(birthDateField.getText()))
                && !TextUtils.isEmpty(lastNameField.getText().toString().trim())
                && (TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches())
                && !patients.isEmpty();
    }

    /** Stores the caregiver and makes the checked patient the current one. */
    protected void saveCaregiver()
    {
        CaregiverProfile caregiver = SessionManager.getInstance().getCaregiver();
        String id = caregiver == null || "-1".equals(caregiver.getId()) ? "1" : caregiver.getId();
        caregiver = new CaregiverProfile(id, firstNameField.getText().toString().trim(),
                lastNameField.getText().toString().trim(), emailField.getText().toString().trim());
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        db.saveCaregiver(caregiver);
        db.close();
        SessionManager.getInstance().setCaregiver(caregiver);
        SessionManager.getInstance().setCaregiver(true);

        int checked = patientList.getCheckedItemPosition();
        PatientProfile current = patients.get(checked == ListView.INVALID_POSITION ? 0 : checked);
        SessionManager.getInstance().setCurrentPatient(current);
        getSharedPreferences("hemoConfig", MODE_PRIVATE).edit().putString("patientid", current.getPatientId()).apply();
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("isCaregiver", true).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.next_button:
                if (!validateInput())
                {
                    Toast.makeText(this, R.string.EditProfile_enter_info, Toast.LENGTH_LONG).show();
                    break;
                }
                saveCaregiver();
                AgeVerification.age = AgeVerification.fromBirthDate(birthDateField.getText().toString());
                if (switchUser)
                {
                    // Switching an existing patient to caregiver: save now and go home.
                    savePatients(patients);
                    HemMobile.pendingItems = null;
                    HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.CAREGIVER);
                    Intent home = new Intent(getApplicationContext(), NavigationActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                    finish();
                }
                else
                {
                    Intent next = new Intent(this, SetupOptIn.class);
                    next.putExtra("activitycoming", "CaregiverProfileSetup");
                    startActivity(next);
                }
                break;
            default:
                openInfoScreen(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
