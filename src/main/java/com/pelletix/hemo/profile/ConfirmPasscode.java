/*
 * Second step of choosing a passcode: the digits typed here must equal the code passed in the
 * "passcode" extra. On a match, the code is saved through DatabaseHelper, the lock is turned on
 * and the screen closes. On a mismatch, the digits are cleared for another try.
 */
package com.pelletix.hemo.profile;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pelletix.hemo.R;

import database.DatabaseHelper;

/**
 * Asks for the new passcode a second time; on a match stores it and turns the passcode lock on.
 */
public class ConfirmPasscode extends PasscodeEntryActivity
{
    private String passcode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupPasscodeScreen(R.string.title_confirm_passcode, R.string.confirm_your_passcode);
        passcode = getIntent().getStringExtra("passcode");
    }

    @Override
    protected void onCodeEntered(String code)
    {
        // If the extra is missing, passcode is null, so no entry can match.
        if (code.equals(passcode))
        {
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.open();
            db.savePasscode(code);
            db.close();
            // PassCodeCheck locks only when this value is "true" and a stored passcode exists.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("passcode", "true").apply();
            finish();
        }
        else
        {
            Toast.makeText(this, R.string.passcode_mismatch, Toast.LENGTH_SHORT).show();
            clearDigits();
        }
    }
}
