package com.pelletix.hemo.logging;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.PatientProfileSetup;

import java.util.ArrayList;

import core.BaseActivity2;
import core.SessionManager;
import database.DatabaseHelper;
import model.FactorData;
import model.PatientProfile;

/**
 * Screen where the total factor supply (IU) is entered; continues to OrderReminder with the supply
 * in "factor_data" and the same flow flag it was started with.
 */
public class EditTotalSupply extends BaseActivity2 {

    /** Screens of the add-patient supply flow, finished together when the flow ends. */
    public static ArrayList<Activity> finishableActivities = new ArrayList<Activity>();

    private static final int MAX_TOTAL_SUPPLY = 999999;

    private EditText totalSupplyEdit;
    private String factorType;
    private String patientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_total_supply);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.txt_title);
        title.setText(R.string.edit_total_supply_title);
        setupToolbar(toolbar);

        PatientProfile profile = SessionManager.getInstance().getCurrentProfile();
        factorType = getIntent().getStringExtra("factor_type");
        if (TextUtils.isEmpty(factorType) && profile != null) {
            factorType = profile.getFactorName();
        }
        patientId = getIntent().getStringExtra("patientId");
        if (TextUtils.isEmpty(patientId) && profile != null) {
            patientId = profile.getId();
        }

        TextView factorText = findViewById(R.id.tv_total_supply_factor);
        factorText.setText(factorType != null ? factorType : "");
        totalSupplyEdit = findViewById(R.id.et_total_supply);

        // "isEdit" = "1": the stored total is shown for editing.
        if ("1".equals(getIntent().getStringExtra("isEdit"))) {
            ContentValues stored = loadStoredSupply();
            if (stored.getAsInteger("totalSupply") != null) {
                totalSupplyEdit.setText(String.valueOf(stored.getAsInteger("totalSupply")));
                totalSupplyEdit.setSelection(totalSupplyEdit.getText().length());
            }
        }
    }

    private ContentValues loadStoredSupply() {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        ContentValues values = db.getFactorSupply(patientId);
        db.close();
        return values != null ? values : new ContentValues();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu, menu);
        menu.getItem(0).setTitle(R.string.edit_factor_supply_next_menu_text);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                int total;
                try {
                    total = Integer.parseInt(totalSupplyEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    total = 0;
                }
                if (total < 1 || total > MAX_TOTAL_SUPPLY) {
                    Toast.makeText(getApplicationContext(), R.string.edit_total_supply_invalid_alert_text, Toast.LENGTH_SHORT).show();
                    return true;
                }
                openOrderReminder(total);
                return true;
            default:
                return openInfoScreen(item) || super.onOptionsItemSelected(item);
        }
    }

    /** Builds the supply from the stored row and the entered total, and hands it to OrderReminder. */
    private void openOrderReminder(int total) {
        ContentValues stored = loadStoredSupply();
        PatientProfile profile = SessionManager.getInstance().getCurrentProfile();

        FactorData factor = new FactorData();
        factor.setPatientId(patientId);
        factor.setFactorName(factorType);
        if (stored.getAsString("factorId") != null) {
            factor.setFactorId(stored.getAsString("factorId"));
        } else if (profile != null && patientId != null && patientId.equals(profile.getId())) {
            factor.setFactorId(profile.getFactorId());
        }
        factor.setLotNumber(stored.getAsString("lotNumber"));
        factor.setExpDate(stored.getAsString("expDate"));
        factor.setOrderReminder(stored.getAsString("orderReminder"));
        factor.setSupplyMonitoring(stored.getAsInteger("isSupplyMonitoring"));
        factor.setTotalSupply(total);
        factor.setAmountLeft(total);

        Intent intent = new Intent(this, OrderReminder.class);
        intent.putExtra("factor_data", factor);
        Intent started = getIntent();
        if (started.getBooleanExtra("addPatientFactorSupplyFlow", false)) {
            intent.putExtra("addPatientFactorSupplyFlow", true);
            finishableActivities.add(this);
        } else if (started.getBooleanExtra("editPatientFactorSupplyFlow", false)) {
            intent.putExtra("editPatientFactorSupplyFlow", true);
            EditProfileNew.activities.add(this);
        } else if (started.getBooleanExtra("newUserFactorSupplyFlow", false)) {
            intent.putExtra("newUserFactorSupplyFlow", true);
            intent.putExtra("activitycoming", started.getStringExtra("activitycoming"));
            PatientProfileSetup.activeActivities.add(this);
        } else {
            intent.putExtra("factorSupplyFlow", true);
            EditFactorSupply.activityStack.add(this);
        }
        startActivity(intent);
    }
}
