package com.pelletix.hemo.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import model.CaregiverProfile;

import com.pelletix.hemo.R;

import database.DatabaseHelper;
import helpers.Analytics;
import helpers.AppInitializer;
import j4.Logger;
import helpers.PasscodeSession;

import core.BaseActivity2;
import core.PatientLoader;
import core.SessionManager;

/**
 * Splash screen that loads the current caregiver and patient, then moves on after a short delay
 */

public class SplashScreen extends BaseActivity2
{
	DatabaseHelper db;

	/**
	 * The flag is static, so it is shared by every instance and guards against navigating twice.
	 */
	public static boolean navigationPending = true;
	public static boolean splashShown;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//so that we don't launch twice in the case that for some reason it gets put in the activity stack twice
		navigationPending = true;

		setContentView(R.layout.splashscreen);

		Analytics.getInstance().logEvent(this.getApplicationContext(), "Application launched", null);

		Logger.init(this);
	}
	
	@Override
	protected void onResume()
	{
			super.onResume();

			//Check for nav pending before proceeding to avoid launching twice
			if (navigationPending)
			{
				navigationPending = false;
				// The work runs after 500 ms on the handler of the main thread.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						AppInitializer.init(SplashScreen.this);
						AppInitializer.start();

						SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
						String isFirstLaunch = prefs.getString("isFirstLaunch", null);
						SharedPreferences.Editor e = prefs.edit();

						SessionManager sessionManager = SessionManager.getInstance();
						// A caregiver id of "-1" marks that no caregiver exists; loadCaregiver may
						// replace it.
						sessionManager.setCaregiver(new CaregiverProfile("-1", "-1", "-1", "-1"));
						sessionManager.getCaregiver().setId("-1");

						db = new DatabaseHelper(getApplicationContext());
						db.open();
						db.loadCaregiver();
						db.close();


						if (SessionManager.getInstance().getCaregiver().getId().equals("-1"))
						{
							// Without a caregiver, patient "1" is loaded.
							SessionManager.getInstance().setCurrentPatient(PatientLoader.load("1", getApplicationContext()));
						}
						else
						{
							SharedPreferences sp = getSharedPreferences("hemoConfig", MODE_PRIVATE);
							// The stored patient id is used, falling back to "1".
							String patientID = sp.getString("patientid", "1");
							SessionManager.getInstance().setCurrentPatient(PatientLoader.load(patientID, getApplicationContext()));
						}


						// Moves on when no passcode is set or it can be skipped
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
						String passcode = sharedPrefs.getString("passcode", "");
						// Only the exact string "true" asks for a passcode; any other value,
						// including "false" or a missing value, moves straight on. The check for
						// an empty string is already covered by the first condition.
						if (!(passcode.equals("true")) || passcode.equals("")){
							PasscodeSession.proceed(SplashScreen.this);
						} else if (Logger.canSkipPasscode(SplashScreen.this))
						{
							PasscodeSession.proceed(SplashScreen.this);
						} else
						{
							// The passcode must be entered: the main screen opens the lock screen on top.
							splashShown = true;
							PasscodeSession.proceed(SplashScreen.this);
						}
					}
				}, 500);

			}
		}

}
