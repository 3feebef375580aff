/*
 * Collects an order-reminder quantity for the factor supply record passed in by the previous
 * screen. It checks the quantity against a minimum of 100 and the record's total quantity, then
 * forwards the updated record to EditFactorSupply. Boolean intent extras choose which of four
 * setup flows the screen belongs to. That choice decides where the factor id comes from, which
 * extras are forwarded, and which list owned by another screen this activity joins before moving
 * on. Validation and forwarding happen only when the done menu item is chosen.
 */
package com.pelletix.hemo.logging;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import model.FactorData;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.PatientProfileSetup;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import database.DatabaseHelper;
import util.FileUtils;
import core.BaseActivity2;
import core.SessionManager;

import java.io.File;

public class OrderReminder extends BaseActivity2 {

	private EditText edittext;
	/**
	 * Flow flags read from same-named intent extras in onCreate; if several are true, the
	 * forwarding chain checks factorSupplyFlow first, then new-user, add-patient and edit-patient.
	 */
	private boolean factorSupplyFlow = false;
	private boolean newUserFactorSupplyFlow = false;
	private boolean addPatientFactorSupplyFlow = false;
	private boolean editPatientFactorSupplyFlow = false;

	/**
	 * Supply record received as the factor_data extra; it is edited in place and sent on to
	 * EditFactorSupply.
	 */
	private FactorData factor;
	/**
	 * Last parsed reminder quantity, or 0 when the entered text did not parse.
	 */
	private int quantity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_reminder);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.txt_title);

		title.setText(getString(R.string.order_reminder_text));
		setSupportActionBar(toolbar);

		edittext = (EditText) findViewById(R.id.et_orderreminder);
		// Each flag keeps its false default unless its extra is present.
		if(getIntent().hasExtra("factorSupplyFlow")){
			factorSupplyFlow = getIntent().getBooleanExtra(
					"factorSupplyFlow", false);
		}
		if(getIntent().hasExtra("newUserFactorSupplyFlow")){
			newUserFactorSupplyFlow = getIntent().getBooleanExtra(
					"newUserFactorSupplyFlow", false);
		}
		if(getIntent().hasExtra("addPatientFactorSupplyFlow")){
			addPatientFactorSupplyFlow = getIntent().getBooleanExtra(
					"addPatientFactorSupplyFlow", false);
		}
		if(getIntent().hasExtra("editPatientFactorSupplyFlow")){
			editPatientFactorSupplyFlow = getIntent().getBooleanExtra(
					"editPatientFactorSupplyFlow", false);
		}
		// The supply record to annotate arrives serialized in the intent under factor_data.
		if(getIntent().hasExtra("factor_data")){
			factor = (FactorData) getIntent().getSerializableExtra(
					"factor_data");
			getSupportActionBar().setTitle("Order Reminder");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuterms:
			Intent intent = new Intent(this, TermsAndConditions.class);
			startActivity(intent);
			break;
		case R.id.menusafetyinfo:
			Intent intent1 = new Intent(this, SafetyInfo.class);
			intent1.putExtra("showActionBar", true);
			startActivity(intent1);
			break;
		case R.id.menu_done:
			String result = edittext.getText().toString();
			// If parsing fails the exception is printed and quantity is set to 0, so blank or
			// non-numeric input falls into the minimum check below.
			try {
				this.quantity = Integer.parseInt(result);
			} catch (Exception e) {
				e.printStackTrace();
				this.quantity = 0;
			}
			// minimum allowed order reminder quantity
			if (this.quantity < 100) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.order_reminder_min_value_alert_text),
						Toast.LENGTH_SHORT).show();
			} else if (this.quantity > factor.getTotalQuantity()) {
				// Reached when the value is at least 100 but above the record's total: with a
				// total of 500, entries from 100 to 500 pass and 501 is rejected.
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.order_reminder_max_value_alert_text),
						Toast.LENGTH_SHORT).show();
			} else {
				DatabaseHelper dbHelper = new DatabaseHelper(
						getApplicationContext());
				dbHelper.open();
				String strFactor;

				// Patient add/edit flows use the id on the passed record; every other flow uses
				// the factor of the current session profile.
				if (editPatientFactorSupplyFlow || addPatientFactorSupplyFlow) {
					strFactor = factor.getFactorId();
				} else {
					strFactor = SessionManager.getInstance().getCurrentProfile()
							.getFactorId();
				}

				// The database lookup gives the stored name for that id; factorName stays empty
				// when the row has no factorName value.
				ContentValues values = dbHelper
						.getFactorDetails(strFactor);
				String factorName = "";
				if (values.get("factorName") != null) {
					factorName = values.get("factorName").toString();
				}

				// Outside patient add/edit, the record is aligned with the session profile: its
				// name is replaced only when the stored name differs from the profile's, and its
				// id is always set to the profile's.
				if (!editPatientFactorSupplyFlow && !addPatientFactorSupplyFlow) {
					if (!factorName.equals(SessionManager.getInstance().getCurrentProfile()
							.getFactorName())) {
						factor.setFactorName(SessionManager.getInstance().getCurrentProfile()
								.getFactorName());
					}
					factor.setFactorId(SessionManager.getInstance().getCurrentProfile()
							.getFactorId());
				}
				// A new reminder resets the remaining and start quantities to the total, and
				// stores the raw entered text rather than the parsed int.
				factor.setRemainingQuantity(factor.getTotalQuantity());
				factor.setStartQuantity(factor.getTotalQuantity());
				factor.setOrderReminder(result);
				dbHelper.close();
				// edit supplies
				intent = new Intent(this, EditFactorSupply.class);
				// Each flow passes its own flag and the record, and registers this activity in a
				// list owned by another screen before starting the editor; with no flag set, the
				// editor starts without extras.
				if (factorSupplyFlow) {
					intent.putExtra("factorSupplyFlow", true);
					intent.putExtra("factor_data", factor);
					EditFactorSupply.activityStack.add(this);
					startActivity(intent);
				} else if (newUserFactorSupplyFlow) {
					intent.putExtra("newUserFactorSupplyFlow", true);
					intent.putExtra("activitycoming", "PatientProfileSetup");
					intent.putExtra("factor_data", factor);
					PatientProfileSetup.activeActivities.add(this);
					startActivity(intent);
				} else if (addPatientFactorSupplyFlow) {
					intent.putExtra("addPatientFactorSupplyFlow", true);
					intent.putExtra("factor_data", factor);
					EditTotalSupply.finishableActivities.add(this);
					startActivity(intent);
				} else if (editPatientFactorSupplyFlow) {
					intent.putExtra("factor_data", factor);
					intent.putExtra("editPatientFactorSupplyFlow", true);
					EditProfileNew.activities.add(this);
					startActivity(intent);
				} else {
					startActivity(intent);
				}
				break;
			}
			break;
		}
		try {
			File path = new File("/mnt/sdcard/SimpleAndroidOCR");
			FileUtils.deleteDirectory(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The handler returns false for every item, including the ones it handled.
		return false;
	}
}
