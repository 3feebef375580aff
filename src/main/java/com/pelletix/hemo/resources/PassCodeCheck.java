package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.profile.Passcode;
import com.pelletix.hemo.profile.PasscodeEntryActivity;

/**
 * Lock screen: the stored passcode must be typed to go on. With "changepasscode" it continues to
 * the Passcode screen to pick a new code; without a passcode set it closes at once.
 */
public class PassCodeCheck extends PasscodeEntryActivity
{
    private boolean changePasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        changePasscode = getIntent().getBooleanExtra("changepasscode", false);
        String passcodeSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("passcode", "");
        if (!"true".equals(passcodeSetting) || readStoredPasscode() == null)
        {
            unlocked();
            return;
        }
        setupPasscodeScreen(R.string.title_passcode_check, R.string.enter_your_passcode);
    }

    @Override
    protected void onCodeEntered(String code)
    {
        if (code.equals(readStoredPasscode()))
        {
            unlocked();
        }
        else
        {
            Toast.makeText(this, R.string.passcode_incorrect, Toast.LENGTH_SHORT).show();
            clearDigits();
        }
    }

    private void unlocked()
    {
        if (changePasscode)
        {
            Intent intent = new Intent(getApplicationContext(), Passcode.class);
            intent.putExtra("setpasscode", false);
            intent.putExtra("resetpasscode", false);
            intent.putExtra("changepasscode", true);
            startActivity(intent);
        }
        else if (isTaskRoot())
        {
            // Opened on its own (after the splash): go on to the main screen.
            startActivity(new Intent(this, NavigationActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        if (changePasscode)
        {
            super.onBackPressed();
        }
        else
        {
            // The lock cannot be dismissed: Back leaves the app instead.
            moveTaskToBack(true);
        }
    }
}
