/*
 * Shows a patient's factor supply (units left and the order-reminder level) and lets the user turn
 * supply monitoring on or off, save, or go on to change the amount. In onCreate the figures come
 * from a FactorData passed in the intent when any of four flow extras is present, and otherwise
 * from the database for the logged-in user. Done saves the monitoring state, plus the FactorData
 * in the flow cases, and then navigates according to the active flow. The change-amount button
 * opens EditTotalSupply after registering this activity in a static list for its flow, so a later
 * screen can finish it.
 */
package com.pelletix.hemo.logging;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import database.DatabaseHelper;
import model.FactorData;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.profile.PatientProfileSetup;
import com.pelletix.hemo.profile.SetupOptIn;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import util.FileUtils;
import core.BaseActivity2;
import core.SessionManager;
import common.ViewFinder;

public class EditFactorSupply extends BaseActivity2 implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Monitoring flag as stored in the database: 1 on, 0 off; onCreate and Done also test for -1,
	 * which leaves the switch untouched on load and is saved as 1.
	 */
	private int supplyMonitoringState;
	private TextView alertText;
	private Button changeAmountButton;
	/**
	 * Each flag is read from its own intent extra; if several extras are present, factorData ends
	 * up as the object read with the last one checked in onCreate, the edit-patient one.
	 */
	private boolean factorSupplyFlowEnabled = false, newUserFlowEnabled = false, addPatientFlowEnabled = false, editPatientFlowEnabled = false;
	/**
	 * Static and shared by every instance; in the default flow onClick clears it and then adds the
	 * current activity, so it holds at most the one screen that opened the amount editor.
	 */
	public static final ArrayList<Activity> activityStack = new ArrayList<Activity>();
	private FactorData factorData;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Unchecking shows the red alert and greys out the reminder texts; checking restores their
		// colours and clears the alert, and the new state is only written to the database on Done.
		RelativeLayout rgRelativeLayout = (RelativeLayout) findViewById(R.id.rg_supplymonitoring);
		if(isChecked == false){
			alertText.setText(getResources().getString(R.string.edit_factor_red_alert));
			int strColor = getApplicationContext().getColor(R.color.edit_factor_red_alert);
			alertText.setTextColor(strColor);
			supplyMonitoringState = 0;
			disableLayoutTexts(rgRelativeLayout);
		}else{
			supplyMonitoringState = 1;
			enableReminderTexts(rgRelativeLayout);
			alertText.setText("");
		}
	}

	private void disableLayoutTexts(final RelativeLayout rgRelativeLayout){
		// Assumes the first two children of the monitoring layout are TextViews, since each child
		// is cast and would fail otherwise.
		for(int temp = 0; temp< 2; temp++){
			TextView tv = (TextView) rgRelativeLayout.getChildAt(temp);
			tv.setEnabled(false);
			int strColor = getApplicationContext().getColor(R.color.grey_text);
			tv.setTextColor(strColor);
		}
	}

	private void enableReminderTexts(
			final RelativeLayout rgRelativeLayout) {
		TextView tv1 = (TextView) findViewById(R.id.tv_orderReminder_lbl);
		tv1.setEnabled(true);
		int strColor = getApplicationContext().getColor(R.color.black);
		tv1.setTextColor(strColor);
		TextView tv = (TextView) findViewById(R.id.tv_orderreminder);
		tv.setEnabled(true);
		strColor = getApplicationContext().getColor(R.color.pfzier_blue);
		tv.setTextColor(strColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_factor_supply);
		// set toolbar
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView textView = (TextView) mActionBarToolbar.findViewById(R.id.txt_title);
		textView.setText(getString(R.string.edit_factor_supply_screen_title));
		setupToolbar(mActionBarToolbar);

		TextView editFactorAmountLeft = (TextView) findViewById(R.id.tv_amountleft);
		alertText = (TextView) findViewById(R.id.tv_edit_fac_supply_alert);
		TextView orderReminderView = (TextView) findViewById(R.id.tv_orderreminder);

		changeAmountButton = (Button) findViewById(R.id.btn_edit_factor_supply);
		Typeface tf =  Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		changeAmountButton.setText(getResources().getString(R.string.edit_factor_supply_change_factor_amount_button_title));
		changeAmountButton.setTypeface(tf);
		changeAmountButton.setOnClickListener(this);

		// The flow extras are checked independently, so a flag is only overwritten when its extra
		// is present, and each branch reloads factor_data from the same key.
		if(getIntent().hasExtra("factorSupplyFlow")) {
			factorSupplyFlowEnabled = getIntent().getBooleanExtra("factorSupplyFlow", false);
			factorData = (FactorData) getIntent().getSerializableExtra("factor_data");
		}

		if(getIntent().hasExtra("newUserFactorSupplyFlow")) {
			newUserFlowEnabled = getIntent().getBooleanExtra("newUserFactorSupplyFlow",false);
			factorData = (FactorData) getIntent().getSerializableExtra("factor_data");
		}
		if(getIntent().hasExtra("addPatientFactorSupplyFlow")){
			addPatientFlowEnabled = getIntent().getBooleanExtra("addPatientFactorSupplyFlow", false);
			factorData = (FactorData) getIntent().getSerializableExtra("factor_data");

		}
		if(getIntent().hasExtra("editPatientFactorSupplyFlow")){
			editPatientFlowEnabled = getIntent().getBooleanExtra("editPatientFactorSupplyFlow", false);
			factorData = (FactorData) getIntent().getSerializableExtra("factor_data");

		}
		int amountLeft = 0, orderReminder = 0;

		// Any of the four flow flags means the caller passed factor_data, so the amounts come from
		// that object and only the monitoring state is read from the database: in the patient
		// flows the patient's in factorData, as Done stores it, else the logged-in user's.
		if(factorSupplyFlowEnabled || addPatientFlowEnabled || editPatientFlowEnabled || newUserFlowEnabled) {

			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			dh.open();
			// The patient flows look up supply details by the FactorData's patient id, while the
			// other two flows use the session user's id.
			ContentValues cv = dh.getSupplyDetails(editPatientFlowEnabled || addPatientFlowEnabled
					? factorData.getPatientId() : SessionManager.getInstance().getProfile().getUserId());
			dh.close();

			// A missing monitoring value defaults to 1, so monitoring starts switched on.
			if (cv.get("isSupplyMonitoring") != null)
				supplyMonitoringState = cv.getAsInteger("isSupplyMonitoring");
			else
				supplyMonitoringState = 1;

			amountLeft = factorData.getAmountLeft();
			// The order reminder is held as a string in FactorData and must parse as an integer,
			// or Integer.parseInt throws NumberFormatException here.
			orderReminder = Integer.parseInt(factorData.getOrderReminder());
		}
		else{
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			dh.open();
			ContentValues cv = dh.getSupplyDetails(SessionManager.getInstance().getProfile().getUserId());



			// In the default path a missing amount or reminder keeps its initial 0, and the stored
			// values are converted through toString before parsing.
			if(cv.get("amountLeft") != null)
				amountLeft = Integer.parseInt(cv.get("amountLeft").toString());

			if(cv.get("orderReminder") != null)
				orderReminder = Integer.parseInt(cv.get("orderReminder").toString());
			if(cv.get("isSupplyMonitoring")!= null) {
				supplyMonitoringState = cv.getAsInteger("isSupplyMonitoring");
			}
			else
				supplyMonitoringState = 1;
			dh.close();
		}
		// With amountLeft 500 this shows 500 followed by a space and the IU label; the reminder
		// line uses the same pattern with its own label.
		editFactorAmountLeft.setText(String.format("%d %s",amountLeft,getResources().getString(R.string.edit_factor_supply_iu_text)));
		orderReminderView.setText(String.format("%d %s", orderReminder , getResources().getString(R.string.edit_factor_supply_iu_left_text)));

		CompoundButton aSwitch = ViewFinder.find(this, R.id.monitor_switch);
		// The listener is attached before setChecked, so when the stored state changes the
		// switch's current checked value, onCheckedChanged runs and the alert text and reminder
		// colours match the loaded state.
		aSwitch.setOnCheckedChangeListener(this);
		if(supplyMonitoringState !=-1) {
			if (supplyMonitoringState == 1) {
				aSwitch.setChecked(true);
			} else if (supplyMonitoringState == 0) {
				aSwitch.setChecked(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.


		this.getMenuInflater().inflate(R.menu.done_menu, menu);

		// Only the first item of done_menu is retitled, to Next for a new user and to Save in
		// every other case.
		if(newUserFlowEnabled){
			if (menu.getItem(0) == null) {
				return true;
			}else {
				MenuItem item = menu.getItem(0);
				item.setTitle(getResources().getString(R.string.edit_factor_supply_next_menu_text));
			}
		}
		else {
			if (menu.getItem(0) == null) {
				return true;
			}else {
				MenuItem item = menu.getItem(0);
				item.setTitle(getResources().getString(R.string.edit_factor_supply_save_menu_text));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		Intent intent;
		int action = item.getItemId();
		switch (action) {

		case R.id.menu_done: 
			//update the supply monitoring status
			if(supplyMonitoringState ==-1){
				supplyMonitoringState = 1;
			}

			DatabaseHelper databaseHelper;
			// In the flow cases the FactorData passed in is saved before the monitoring flag,
			// keyed by patient id for the patient flows and by the session user otherwise; the
			// default flow only updates the flag.
			if(factorSupplyFlowEnabled || addPatientFlowEnabled || editPatientFlowEnabled || newUserFlowEnabled) {
				databaseHelper = new DatabaseHelper(getApplicationContext());
				databaseHelper.open();
				if(editPatientFlowEnabled || addPatientFlowEnabled) {
					databaseHelper.saveFactorData(factorData);
					databaseHelper.updateSupplyMonitoring(supplyMonitoringState, factorData.getPatientId());
				}else {
					databaseHelper.saveFactorData(factorData);
					databaseHelper.updateSupplyMonitoring(supplyMonitoringState, SessionManager.getInstance().getProfile().getUserId());
				}
			}
			else{
				databaseHelper = new DatabaseHelper(this.getApplicationContext());
				databaseHelper.open();
				databaseHelper.updateSupplyMonitoring(supplyMonitoringState,SessionManager.getInstance().getProfile().getUserId());
			}
			// The helper is closed on every Done path before any navigation starts.
			databaseHelper.close();
			// The supply flow returns to NavigationActivity with CLEAR_TOP, which removes the
			// activities above it if it is already in the task; the new-user flow finishes the
			// setup screens and moves on to SetupOptIn; the patient flows finish the screens
			// registered in their lists.
			if(factorSupplyFlowEnabled) {
				intent = new Intent(this, NavigationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Callfrom", "reminders");
				intent.putExtra("factorSupplyFlow", factorSupplyFlowEnabled);
				startActivity(intent);
			}
			else if (newUserFlowEnabled){
				finishActivities(PatientProfileSetup.activeActivities);
				intent = new Intent(getApplicationContext(), SetupOptIn.class);
				intent.putExtra("activitycoming", "PatientProfileSetup");
				intent.putExtra("newUserFactorSupplyFlow", newUserFlowEnabled);
				startActivity(intent);
			}
			else if(addPatientFlowEnabled){
				finishActivities(EditTotalSupply.finishableActivities);
			}else if(editPatientFlowEnabled){
				finishActivities(EditProfileNew.activities);
			}
			// This screen finishes after Done whichever flow is active.
			finish();
			break;

		case R.id.menuterms: 
			intent = new Intent(this, TermsAndConditions.class);
			startActivity(intent);
			break;

		case R.id.menusafetyinfo:	 
			intent = new Intent(this, SafetyInfo.class); 
			intent.putExtra("showActionBar", true);
			startActivity(intent);
			break;
		}

		try {
			File dir = new File("/mnt/sdcard/SimpleAndroidOCR");
			FileUtils.deleteDirectory(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false applies to every item, including the handled ones.
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(changeAmountButton)) {
			Intent startingPoint = new Intent(getApplicationContext(), EditTotalSupply.class);
			// Each branch empties its flow's list, finishing those activities, and then adds this
			// one, so the list holds only this screen until the next Done or finishActivities call
			// finishes it.
			if (addPatientFlowEnabled) {
				// Close all activities in the activity stack
				finishActivities(EditTotalSupply.finishableActivities);

				// Add the current activity to the stack
				EditTotalSupply.finishableActivities.add(this);
				startingPoint.putExtra("factor_type", factorData.getFactorType());
				startingPoint.putExtra("addPatientFactorSupplyFlow", true);
				// EditTotalSupply receives the factor type and patient id from the passed
				// FactorData, while the default branch takes the factor type from the session
				// profile.
				startingPoint.putExtra("patientId", factorData.getPatientId());
			} else if (editPatientFlowEnabled) {
				// Close all activities in the activity stack
				finishActivities(EditProfileNew.activities);

				// Add the current activity to the stack
				EditProfileNew.activities.add(this);
				startingPoint.putExtra("factor_type", factorData.getFactorType());
				startingPoint.putExtra("editPatientFactorSupplyFlow", true);
				startingPoint.putExtra("patientId", factorData.getPatientId());

			} else if (newUserFlowEnabled) {
				// Close all activities in the activity stack
				finishActivities(PatientProfileSetup.activeActivities);

				// Add the current activity to the stack
				PatientProfileSetup.activeActivities.add(this);
				startingPoint.putExtra("newUserFactorSupplyFlow", true);
				startingPoint.putExtra("activitycoming", "PatientProfileSetup");
			} else {
				// Close all activities in the activity stack
				finishActivities(activityStack);

				// Add the current activity to the stack
				activityStack.add(this);
				startingPoint.putExtra("factorSupplyFlow", true);
				startingPoint.putExtra("factor_type", SessionManager.getInstance().getProfile().getFactorType());
			}
			// isEdit is sent as the string 1, not as a boolean or an int.
			startingPoint.putExtra("isEdit", "1");
			startActivity(startingPoint);
		}
	}

	/**
	 * <p>
	 * Finishes off all the activities that are in the ArrayList
	 * activityList
	 * </p>
	 *
	 * @param activityList ArrayList activityList
	 */
	private void finishActivities(ArrayList<Activity> activityList){
		// Removing through the iterator avoids ConcurrentModificationException and leaves the list
		// empty, so the same activities are not finished twice.
		Iterator<Activity> iterator = activityList.iterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			activity.finish();
			iterator.remove();
		}
	}

	@Override
	public void onBackPressed() {
		// In the supply flow, Back behaves like Done's navigation without saving; every other flow
		// uses the default back handling.
		if(factorSupplyFlowEnabled) {
			Intent intent = new Intent(this, NavigationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Callfrom", "reminders");
			intent.putExtra("factorSupplyFlow", factorSupplyFlowEnabled);
			startActivity(intent);
		}
		else{
			super.onBackPressed();
		}
	}
}
