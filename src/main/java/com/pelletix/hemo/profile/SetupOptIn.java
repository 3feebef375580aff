/*
 * Shows the opt-in step of profile setup, with an HTML header, terms text and a privacy page, then
 * moves on to the next setup screen. The age read from AgeVerification decides whether this screen
 * is used: under 13 it hands off at once and closes itself. The next menu item stores the opt-in
 * for the current patient only when the box is checked, then advances. The next screen depends on
 * the isCaregiver flag in the "prefs" file, and the origin read from the extras is passed along.
 */
package com.pelletix.hemo.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import database.DatabaseHelper;
import j4.Logger;

import core.BaseActivity2;
import core.SessionManager;

public class SetupOptIn extends BaseActivity2
{
	private CheckBox villageCheckBox;
	/**
	 * Copied once from AgeVerification.age in onCreate. startNextScreen uses it to decide whether
	 * to close this screen.
	 */
	private int age;
	/**
	 * Origin screen name from the extras; stays empty when the extra is missing.
	 */
	private String activitycoming = "";

	public static Handler finishHandler;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_optin);

		Toolbar toolbar = findViewById(R.id.toolbar);
		//To Set Toolbar Visible for Taking options menu
		setSupportActionBar(toolbar);

		// Lets other code close this screen by sending a message with what 0. The static field
		// keeps the latest instance's handler.
		finishHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==0){
					finish();
				}
			}
		};

		age = AgeVerification.age;

		Bundle b = getIntent().getExtras();
		try
		{
			// With no extras, b is null and the call throws; the catch logs it and activitycoming
			// stays empty.
			if (b.getString("activitycoming") != null)
				activitycoming = b.getString("activitycoming");
		}
		catch (Exception e)
		{
			Logger.info("Excpetion thrown manually");
		}

		// Users under 13 skip this screen, and startNextScreen finishes it in that case. It runs
		// after activitycoming is read, so the next screen learns where the user came from.
		if (age < 13){
			startNextScreen();
		}

		TextView setup_header = findViewById(R.id.textheader);

		TextView setup_prompt = findViewById(R.id.opt_in_header);
		// The header string is HTML.
		setup_prompt.setText(HtmlCompat.fromHtml(getString(R.string.opt_in_header), HtmlCompat.FROM_HTML_MODE_LEGACY));

		villageCheckBox = findViewById(R.id.chkbox_village);

		// Terms of use text
		TextView setup_textPrivacy = findViewById(R.id.txtPrivacy1);
		setup_textPrivacy.setText(HtmlCompat.fromHtml(getString(R.string.The_join_haemophillia_terms), HtmlCompat.FROM_HTML_MODE_LEGACY));

		WebView setup_textPrivacy1 = findViewById(R.id.txtPrivacy2);
		setup_textPrivacy1.setScrollbarFadingEnabled(true);
		setup_textPrivacy1.loadUrl(getString(R.string.html_file_privacystatement_for_resources));

		// Any other origin, including empty, keeps the header text from the layout.
		if (activitycoming.equals("CaregiverProfileSetup"))
			setup_header.setText(R.string.profile_care_giver);
		else if (activitycoming.equals("PatientProfileSetup"))
			setup_header.setText(R.string.profile_patient);
	}

	/**
	 * This will create menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * Handles the menu actions: next step, terms and safety info.
	 * On next, stores the opt-in when the checkbox is checked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		switch (item.getItemId())
		{
			case R.id.next_button:
				// An unchecked box leaves the stored opt-in untouched. A checked box sets it on
				// the in-memory patient and saves it under that patient's id.
				if (villageCheckBox.isChecked())
				{
					DatabaseHelper db = new DatabaseHelper(getApplicationContext());
					db.open();
					
					SessionManager.getInstance().getCurrentPatient().setOptIn(true);
            		db.updateOptIn(true, SessionManager.getInstance().getCurrentPatient().getId());
            		
					db.close();
				}
				// The next screen opens whether or not the box is checked.
				startNextScreen();
				break;
			case R.id.menuterms:
				i = new Intent(SetupOptIn.this, TermsAndConditions.class);
				startActivity(i);
				break;
			case R.id.menusafetyinfo:
				i = new Intent(SetupOptIn.this, SafetyInfo.class);
				i.putExtra("showActionBar", true);
				startActivity(i);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startNextScreen()
	{
		Intent nextIntent;
		Boolean isCaregiver = false;
		SharedPreferences sp = getSharedPreferences("prefs", MODE_PRIVATE);
		isCaregiver = sp.getBoolean("isCaregiver", false);

		// Caregivers go to OptionalSettings and patients to GoogleFitInfoScreen, each with the
		// origin under its own extra key. The flag is written by ProfileStartUp; when absent it
		// reads false.
		if(isCaregiver){
			nextIntent = new Intent(SetupOptIn.this, OptionalSettings.class);
			nextIntent.putExtra("activitycomingfromsetupclass", activitycoming);
			nextIntent.putExtra("camefromprofile", true);
		}else {
			nextIntent = new Intent(SetupOptIn.this, GoogleFitInfoScreen.class);
			nextIntent.putExtra("callFromActivity", activitycoming);
		}
		startActivity(nextIntent);
		if (age < 13)
			finish(); //under 13 this screen is not kept
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the app is marked ready again.
		super.onBackPressed();
		HemMobile.isReady = true;
	}
}
