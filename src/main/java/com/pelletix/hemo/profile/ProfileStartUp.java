/*
 * Starts profile creation. Tapping patient or caregiver records the choice in the "prefs" file,
 * resets the database and shows a storage dialog. Local storage opens the matching setup screen at
 * once. Dropbox first requests storage permission (code 120 is phone state, 123 is storage), then
 * shows a notice whose Yes starts Dropbox authentication. When the user returns linked, onResume
 * completes authentication, and setLoggedIn either starts a backup task or opens the setup screen;
 * the static authPending flag decides whether that resume step runs. Granting phone state records
 * the device id and extends storagePath; denying it closes the screen.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import dropbox.DropboxBackupTask;
import dropbox.DropboxConfig;
import dropbox.DropboxManager;
import helpers.AgeTracker;
import j4.Logger;
import core.SessionManager;
import database.DatabaseHelper;
import core.BaseActivity2;

import java.util.ArrayList;

import net.sqlcipher.SQLException;

/**
 * Lets the user choose whether the profile is for a patient or a caregiver and where data is stored.
 */

public class ProfileStartUp extends BaseActivity2 implements View.OnClickListener, PermissionUtils.PermissionCallback {
    /**
     * Set by onClick to "patient" or "caregiver". openProfileSetup sends any value other than
     * "patient", including the initial empty one, to the caregiver setup.
     */
    private String profileType = "";
    private ImageView patient_tick, caregiver_tick;
    private TextView textcaregiver;
    /**
     * authPending is static, so its value is shared by every instance of this activity. It starts
     * true, is cleared while the Dropbox notice shows and set again by its No, so a resume finishes
     * an authentication only after the user chose Dropbox.
     */
    private static boolean authPending=true;
    /**
     * Base backup folder. A granted phone-state permission appends the device id, giving
     * "/HemMobile/" + id + "/".
     */
    private String storagePath = "/HemMobile/";
    private DropboxManager dropboxSession;
    private AgeTracker storageSettings;
    /**
     * Built once in initViews and shown again on each profile-type click.
     */
    private AlertDialog storageDialog;

    /**
     * Replaced when Dropbox is picked, so results forwarded in onRequestPermissionsResult reach
     * the requester that made the latest request.
     */
    private PermissionRequester permissionRequester = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_typeselector);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.txt_title);
        header.setText(getString(R.string.title_profile_start_up));
        setSupportActionBar(toolbar);

        initViews(); //Declarations and bindings views

        applyFont(); //Applies the custom font
    }

    /**
     * Binding xml views and API initialization
     */
    private void initViews() {

        patient_tick = findViewById(R.id.patient_tick);
        caregiver_tick = findViewById(R.id.caregiver_tick);
        textcaregiver = findViewById(R.id.textcaregiver);
        RelativeLayout btn_patient = findViewById(R.id.btn_patient);
        RelativeLayout btn_caregiver = findViewById(R.id.btn_caregiver);
        storageSettings = new AgeTracker();

        // Stored in the static finishHandler on the main looper, so other code can close this
        // screen by sending a message with what 0.
        finishHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==0){
                    finish();
                }
            }
        };

        btn_patient.setOnClickListener(this);
        btn_caregiver.setOnClickListener(this);

        dropboxSession = DropboxManager.getInstance(this);

        //Dropbox scheme check
        checkDropboxScheme();

        permissionRequester = new PermissionRequester(this);
        // Request code 120 is the one handled in onPermissionGranted and onPermissionDenied.
        permissionRequester.requestPermission(ProfileStartUp.this, PermissionType.CALL, "READ_PHONE_STATE",120, true, true, null, false, false);

        buildStorageDialog();
    }

    /**
     * Handles the patient and caregiver selection
     */
    @Override
    public void onClick(View v) {
        SharedPreferences sp = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The dialog is shown first and the choice below is recorded while it is up, so
        // profileType is set before either dialog button can be pressed.
        storageDialog.show();

        switch (v.getId()) {
            case R.id.btn_patient:

                profileType = "patient";

                // Clearing the other tick with resource 0 keeps only one option marked.
                caregiver_tick.setImageResource(0);
                patient_tick.setImageResource(R.drawable.ic_navigation_accept);
                editor.putBoolean("isCaregiver", false);
                editor.apply();
                Logger.info("isCaregiver false @ ProfileStarUp");

                break;

            case R.id.btn_caregiver:
                profileType = "caregiver";

                patient_tick.setImageResource(0);
                caregiver_tick.setImageResource(R.drawable.ic_navigation_accept);
                // A caregiver starts with an empty pending-items list.
                HemMobile.pendingItems = new ArrayList<>();
                editor.putBoolean("isCaregiver", true);
                // commit writes the flag before returning, whereas the patient branch's apply
                // finishes the write in the background. SetupOptIn later reads this flag to choose
                // its next screen.
                editor.commit();

                Logger.info("isCaregiver true @ ProfileStarUp");
                break;

            default:
                break;
        }

        // Each selection resets the database. A SQLException is only printed, so the selection and
        // dialog stay in effect.
        try {
            DatabaseHelper db = new DatabaseHelper(this);
            db.open();
            db.resetDatabase();
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applying the custom font to the caregiver text
     */
    private void applyFont() {
        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        textcaregiver.setTypeface(myFont);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode)
        {
            // Storage permission from the Dropbox button: the storage dialog is dismissed if still
            // up, then the Dropbox notice appears.
            case 123:
                storageSettings.setStorageType("dropbox");

                if(storageDialog != null && storageDialog.isShowing())
                    storageDialog.dismiss();
                showDropboxDialog();
                break;
            case 120:
                final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                // ANDROID_ID from secure settings serves as the device id.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                AgeTracker storageInstance = AgeTracker.getInstance();
                storageInstance.setDeviceId( deviceId );
                // The singleton gets the path before the device id is appended, while the field
                // keeps the extended path that DropboxBackupTask later receives.
                storageInstance.setStoragePath(storagePath);

                storagePath += deviceId + "/";
                break;
            default:

        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        switch (requestCode)
        {
            case 123:
                PermissionUtils.handlePermissionDenied(this, true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 120:
                // Without phone-state permission the screen closes once the denial is handled.
                PermissionUtils.handlePermissionDenied(this, true, new String[]{Manifest.permission.READ_PHONE_STATE});
                finish();
                break;
            default:

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Acts only after the Dropbox notice has cleared authPending, without No setting it back,
        // and the session reports linked. An IllegalStateException from finishing shows a toast
        // and stops the flow.
        if (!authPending && dropboxSession.isLinked()) {
            try {
                dropboxSession.finishAuthentication();
                setLoggedIn(true);
            } catch (IllegalStateException e) {
                showToast(getString(R.string.couldn_t_authenticate_with_dropbox) + e.getLocalizedMessage());
            }
        }
    }

    private void setLoggedIn(boolean loggedIn)
    {
        Logger.info("setLoggedIn() args: loggedIn = " + loggedIn);

        // The backup runs only when online and with no authentication pending; the backup task
        // then opens the profile setup, and without a backup the setup opens at once.
        if(loggedIn && SessionManager.isConnected(this) && !authPending) {
            // Setting authPending back to true first means a later resume cannot finish
            // authentication again or start a second backup.
            authPending = true;
            new DropboxBackupTask(this, DropboxConfig.getClient(), storagePath, profileType).execute();
        } else if (loggedIn && !authPending) {
            authPending = true;
            openProfileSetup();
        }

    }

    @Override
    public void onBackPressed()
    {
        // Going back from here clears app data and marks the app not ready before the default back
        // handling.
        HemMobile.getInstance().clearAppData();
        HemMobile.isReady = false;
        super.onBackPressed();
    }

    /**
     * Starts Dropbox authentication and updates the logged-in state
     */
    private void completeDropboxLogin() {
        dropboxSession.startAuthentication();
        // If the session is not linked right after authentication starts, setLoggedIn(false) does
        // nothing. Example: Yes, then not linked, nothing happens; the user returns, onResume
        // finishes authentication and calls setLoggedIn(true).
        setLoggedIn(dropboxSession.isLinked());
    }

    private void checkDropboxScheme()
    {
        // Checks that some activity handles a view intent whose URI uses the Dropbox scheme. With
        // none, a long toast explains the needed manifest entry and the screen closes.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-YOUR_APP_KEY";
        testIntent.setData(Uri.parse(scheme + "://" + 1 + "/test"));
        PackageManager pm = getPackageManager();
        if (0 == pm.queryIntentActivities(testIntent, 0).size())
        {
            showToast("URL scheme in your app's manifest is not set up correctly. You should have a "
                    + "com.dropbox.client2.android.AuthActivity with the "
                    + "scheme: " + scheme);
            finish();
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }

    private void buildStorageDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileStartUp.this);

        // Local only records consent as "NO", sets storage type to local and opens the setup
        // screen for profileType.
        alertDialog.setPositiveButton(getResources().getString(R.string.local_only), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                HemMobile.consentStatus = "NO";
                storageSettings.setStorageType("local");
                dialog.dismiss();

                onLocalStorageChosen(ProfileStartUp.this);
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.dropbox_tm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionRequester = new PermissionRequester(ProfileStartUp.this);

                // A new requester asks for storage permission under code 123, whose grant leads to
                // the Dropbox notice.
                permissionRequester.requestPermission(ProfileStartUp.this, PermissionType.STORAGE, "STORAGE_FILE",123, false,true,null,false,false);

            }
        });
        // Setting Dialog Message
        alertDialog.setMessage(R.string.storagedialogmessage).setTitle(R.string.storagedialogtitle);

        storageDialog = alertDialog.create();
    }

    private void showDropboxDialog()
    {
        // Cleared as the notice opens and set again by No, so onResume can finish authentication
        // only on the path where the notice was not refused.
        authPending = false;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which)
            {
                // Yes records consent as "YES", sets storage type to Dropbox and starts the login.
                HemMobile.consentStatus = "YES";
                storageSettings.setStorageType("dropbox");
                dialog.dismiss();

                onDropboxChosen(ProfileStartUp.this);

            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                authPending = true;
                dialog.dismiss();
            }
        });
        alertDialog.setMessage(R.string.dropbox_disclaimer).setTitle(R.string.notice);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Static entry points that carry out the storage choice on the given instance.
     */
    static void onLocalStorageChosen(ProfileStartUp activity)
    {
        activity.openProfileSetup();
    }
    static void onDropboxChosen(ProfileStartUp activity)
    {
        activity.completeDropboxLogin();
    }

    private void openProfileSetup()
    {
        Intent i;

        if (profileType.equals("patient"))
        {
            i = new Intent(getApplicationContext(), PatientProfileSetup.class);
        }
        else
        {
            i = new Intent(getApplicationContext(), CaregiverProfileSetup.class);
        }

        startActivity(i);
    }

    /**
     * Holds the handler from the most recently created instance; a message with what 0 finishes
     * that instance.
     */
    public static Handler finishHandler;

}
