/*
 * Runs a settings screen at the end of profile set-up, offering a passcode lock, photo saving,
 * Dropbox backup and restore, and a Google Fit link. The two checkboxes mirror stored preferences:
 * the default SharedPreferences "passcode" string and the "hemoConfig" "savePhotos" boolean. Guard
 * flags let code set a box without onCheckedChanged treating it as a user tap. The Dropbox dialogs
 * check the manager, the network and the dropboxLinked field, which only updateDropboxLinkUi
 * writes. The Done menu item records first launch, signals the earlier set-up screens' handlers,
 * saves profiles and opens NavigationActivity only on the first completion.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dropbox.DropboxConfig;
import dropbox.DropboxBackupTask;
import dropbox.DropboxManager;
import dropbox.DropboxRestoreTask;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.resources.PassCodeCheck;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import model.PatientProfile;

import helpers.AgeTracker;
import helpers.AppInitializer;
import j4.ConnectionStatusStore;
import util.FileUtils;
import j4.Logger;

import java.io.File;

import core.BaseActivity2;
import core.SessionManager;

/**
 * This class is for Optional Settings screen, It handles the event for the Backup and Restore from Dropbox,
 * Link with Google Fit and form navigation to safetyinfo, termsandconditions and next screens
 */
public class OptionalSettings extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,PermissionUtils.PermissionCallback {

    /**
     * Built in the constructor and attached to changePasscodeButton in onCreate; opens
     * PassCodeCheck in change mode.
     */
    private View.OnClickListener                 passcodeClickListener;
    /**
     * Singleton store; onPermissionGranted writes the device id and the base Dropbox path into it.
     */
    private AgeTracker                           sessionStore                  = AgeTracker.getInstance();
    private String cameraFileName;
    private CheckBox                             passcodeCheckBox;
    private CheckBox                             savePhotosCheckBox;
    private TextView                             passcodeLockText;
    private TextView                             passcodeText;
    private TextView                             savePhotosText;
    private TextView changePasscodeButton;
    /**
     * Set to true just before code calls setChecked on the save-photos box, so the next
     * onCheckedChanged only clears it. setChecked fires the listener only when the state actually
     * changes, so set this only when it will change; otherwise it stays true and swallows the
     * user's next tap.
     */
    private Boolean                      ignoreSavePhotosChange        = false;
    /**
     * Static guard for the passcode box, used the same way as ignoreSavePhotosChange. Being
     * static, its value carries over between instances of this screen. openGoogleFitInfo resets it
     * before leaving.
     */
    public static Boolean                        ignorePasscodeChange          = false;
    /**
     * Both are re-read in onCreate and onResume; passcodeSetting is "true", "false", or "" when
     * the key was never written, so it is never null.
     */
    SharedPreferences                            prefs;
    String                                       passcodeSetting;
    /**
     * Written just before each showPasscodeDialog call, which reads it as the dialog text.
     */
    private CharSequence                         dialogMessage;
    /**
     * Static, so its value outlives this screen; the Done handler sets it true only on the first
     * completion.
     */
    public static boolean launchNavigation;
    RelativeLayout                               authButton, sendButton, retrieveButton ;
    private DropboxManager dropboxManager;
    /**
     * Mirror of the link state used by the backup and restore checks and by onUnlinkOk; only
     * updateDropboxLinkUi assigns it.
     */
    private boolean                       dropboxLinked;
    private boolean                       networkConnected              = false;
    /**
     * Base remote folder; after the storage grant it becomes e.g. "/HemMobile/" + "abc123" + "/" =
     * "/HemMobile/abc123/".
     */
    private String                        dropboxPath                   = "/HemMobile/";
    /**
     * Created in onCreate; permission results reach it through onRequestPermissionsResult.
     */
    private PermissionRequester permissionRequester = null;

    public OptionalSettings() {

        // Assigned here so the listener exists before onCreate attaches it.
        passcodeClickListener = view -> openPasscodeChange(view);
    }

    /**
     * Shows a toast if the active connection is not Wi-Fi
     */
    private void warnIfNotWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network netInfo is null and nothing is shown; a connected non-Wi-Fi
        // network such as mobile data gets the warning.
        if (netInfo != null && netInfo.getType() != ConnectivityManager.TYPE_WIFI)
            Toast.makeText(getApplicationContext(), R.string.OptionalSetting_error_message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Entry point used by the Google Fit row's click listener.
     */
    static void openGoogleFit(OptionalSettings optionalSettings) {
        optionalSettings.openGoogleFitInfo();
    }

    private void checkDropboxScheme() {
        // Check to make sure the Dropbox Authentication URL scheme is set up properly
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-" + "your-app-key" + "://" + 1 + "/test";
        testIntent.setData(Uri.parse(scheme));
        PackageManager pm = getPackageManager();
        // queryIntentActivities lists the activities that could open the test URI; an empty list
        // means nothing in the app declares that scheme.
        if (0 == pm.queryIntentActivities(testIntent, 0).size()) { // If android system does not have any activities that can handle dropbox intent
            showToast("URL scheme in your app's "
                    + "manifest is not set up correctly. You should have a "
                    + "com.dropbox.client2.android.AuthActivity with the "
                    + "scheme: " + "db-" + "your-app-key");
            // finish() only schedules closing; onCreate keeps running and still wires the views
            // after checkDropboxScheme returns.
            finish();
        }
    }

    private void openPasscodeChange(View v) {

        Intent pinEntryActivityCaller = new Intent(getApplicationContext(), PassCodeCheck.class);
        pinEntryActivityCaller.putExtra("setpasscode", false);
        pinEntryActivityCaller.putExtra("resetpasscode", false);
        // Of the three mode extras, only changepasscode is true, which selects the change flow.
        pinEntryActivityCaller.putExtra("changepasscode", true);
        startActivity(pinEntryActivityCaller);

    }

    /**
     * On OK, "passcode" opens the Passcode screen in set mode; the box stays checked and onResume
     * re-syncs it from the "passcode" preference on return. "savephotos" stores true. Any other
     * param only dismisses.
     */
    private void onPasscodeDialogYes(String param, DialogInterface dialog, int which) {

        dialog.dismiss();
        if (param.equals("passcode")) {

            dialog.dismiss();
            Intent pinEntryActivityCaller = new Intent(getApplicationContext(), Passcode.class);
            pinEntryActivityCaller.putExtra("setpasscode", true);
            pinEntryActivityCaller.putExtra("resetpasscode", false);
            pinEntryActivityCaller.putExtra("changepasscode", false);
            startActivity(pinEntryActivityCaller);
        } else if (param.equals("savephotos")) {

            SharedPreferences savePhotoPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savePhotoPrefs.edit();
            editor.putBoolean("savePhotos", true);
            editor.apply();
        }

    }

    /**
     * On Cancel, the box the user just checked is unchecked under its guard so no second dialog
     * appears; photo saving is also stored as false.
     */
    private void onPasscodeDialogNo(String param, DialogInterface dialog, int which) {
        if (param.equals("passcode")) {

            ignorePasscodeChange = true;
            passcodeCheckBox.setChecked(false);
        } else if (param.equals("savephotos")) {
            ignoreSavePhotosChange = true;
            savePhotosCheckBox.setChecked(false);
            SharedPreferences savePhotoPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savePhotoPrefs.edit();
            editor.putBoolean("savePhotos", false);
            editor.apply();
        }
        dialog.dismiss();

    }

    /**
     * The backup runs only when the manager reports linked, a network is connected and
     * dropboxLinked is true; each failure shows its own toast. isNetworkAvailable may add the
     * non-Wi-Fi warning.
     */
    private void onBackupDialogOk(DialogInterface dialog, int which) {

        networkConnected = isNetworkAvailable(getApplicationContext());
        if (dropboxManager.isLinked()) {
            if (!networkConnected) {
                Toast.makeText(getApplicationContext(), R.string.Network_Unavailable, Toast.LENGTH_SHORT).show();
            } else {

                if (dropboxLinked) {
                    // The backup task gets a new session, the current dropboxPath (device-specific
                    // only after the storage grant) and the "optional" tag.
                    DropboxBackupTask backupTask = new DropboxBackupTask(this, DropboxConfig.createSession(), dropboxPath,"optional");
                    backupTask.execute();
                } else
                    Toast.makeText(getApplicationContext(), R.string.please_link_to_dropbox_first, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), R.string.please_link_to_dropbox_first, Toast.LENGTH_SHORT).show();

        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissNotice(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * When linked, the manager is unlinked and the UI is refreshed. When not linked, the Dropbox
     * sign-in starts; onResume completes it.
     */
    private void onUnlinkOk(DialogInterface dialog, int which) {
        // The same OK button unlinks or starts linking, depending on dropboxLinked.
        if (dropboxLinked) {
            try {
                dropboxManager.unlink();
                unlinkDropbox();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dropboxManager.startAuthentication();
        }

    }

    private static void dismissUnlink(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Navigate to Google Fit Information Screen on click
     */
    private void openGoogleFitInfo() {
        ignorePasscodeChange = false;
        // Left true by the end of set-up, it would make GoogleFitInfoScreen close at once.
        launchNavigation = false;
        Intent googleFitIntent = new Intent(OptionalSettings.this, GoogleFitInfoScreen.class);
        // The extra tells the Google Fit screen it was opened from this settings screen.
        googleFitIntent.putExtra("fromOptionalSetting", true);
        startActivity(googleFitIntent);
        // This screen closes, so returning from Google Fit does not land back here.
        finish();
    }

    /**
     *
     * @param dropboxLinked whether Dropbox is linked
     * Updates the link text and the manual Backup/Restore buttons for the Dropbox link state
     */

    private void updateDropboxLinkUi(boolean dropboxLinked) {
        TextView tv_link_to_dropbox = findViewById(R.id.tv_link_to_dropbox);
        final TextView tv_backup_data = findViewById(R.id.tv_backup_data);
        final TextView tv_restore_data = findViewById(R.id.tv_restore_data);
        final ImageView iv_date_arrow_optional_setting = findViewById(R.id.iv_date_arrow_optional_settings);


        // The field is set before the views change, so later dialog checks see the new state.
        this.dropboxLinked = dropboxLinked;
        if (dropboxLinked) {
            // When linked, the label offers unlinking and Backup and Restore become clickable at
            // full color; when unlinked they use the faded color and ignore taps.
            tv_link_to_dropbox.setText(Logger.format(getString(R.string.unlink_from_dropbox)));
            sendButton.setClickable(true);
            retrieveButton.setClickable(true);
            tv_backup_data.setTextColor(ContextCompat.getColor(getApplication(), R.color.pfzier_blue));
            tv_restore_data.setTextColor(ContextCompat.getColor(getApplication(), R.color.pfzier_blue));
        }  else {
            tv_link_to_dropbox.setText(Logger.format(getString(R.string.link_with_dropbox)));
            tv_backup_data.setTextColor(ContextCompat.getColor(getApplication(), R.color.pfzier_blue_faded));
            tv_restore_data.setTextColor(ContextCompat.getColor(getApplication(), R.color.pfzier_blue_faded));

            // View.setOnClickListener makes a view clickable again, so these calls only hold if
            // they come after the listeners are attached, as in onCreate.
            sendButton.setClickable(false);
            retrieveButton.setClickable(false);

        }
    }

    private void applyRobotoFont() {
        // createFromAsset loads the font file on each call; the screen calls this once from
        // onCreate.
        Typeface robotoregularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        passcodeText.setTypeface(robotoregularTypeface);
        savePhotosText.setTypeface(robotoregularTypeface);
    }

    // Unlinks the Dropbox
    private void unlinkDropbox() {

        dropboxManager.clearCredentials();
        // Passes whatever isLinked reports after clearing, instead of assuming false.
        updateDropboxLinkUi(dropboxManager.isLinked());
    }

    /**
     * Displays a toast message based on string message parameter
     *
     * @param message
     */
    private void showToast(String message) {
        // LENGTH_LONG, unlike the short toasts elsewhere, because these messages can include an
        // exception text.
        Toast error = Toast.makeText(this, message, Toast.LENGTH_LONG);
        error.show();
    }


    public void showBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Cancel only dismisses; the actual work waits in onBackupDialogOk.
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> onBackupDialogOk(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dismissDialog(dialog, which);
        });
        builder.setMessage(getResources().getText(R.string.dropbox_disclaimer)).setTitle(
                getResources().getString(R.string.notice));
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void showRestoreDialog() {
        try {
            // Stores this app's version name before the restore dialog opens; the lookup failure
            // for its own package is only printed.
            ConnectionStatusStore.saveVersion(this, this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Same three checks as onBackupDialogOk, evaluated when OK is pressed, not when the
                // dialog opens.
                networkConnected = isNetworkAvailable(getApplicationContext());
                if (dropboxManager.isLinked()) {
                    if (!networkConnected) {
                        Toast.makeText(getApplicationContext(), R.string.Network_Unavailable, Toast.LENGTH_SHORT).show();
                    } else {

                        if (dropboxLinked) {

                            Logger.log("path: " + dropboxPath);
                            // Unlike the backup task, the restore task gets no tag argument.
                            DropboxRestoreTask backupTask = new DropboxRestoreTask(OptionalSettings.this, DropboxConfig.createSession(), dropboxPath);
                            backupTask.execute();

                        } else
                            Toast.makeText(getApplicationContext(), R.string.please_link_to_dropbox_first, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), R.string.please_link_to_dropbox_first, Toast.LENGTH_SHORT).show();

                }
            }
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dismissNotice(dialog, which);
        });
        builder.setMessage(getResources().getText(R.string.dropbox_disclaimer)).setTitle(
                getResources().getString(R.string.notice));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showUnlinkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The same disclaimer dialog serves both linking and unlinking, since onUnlinkOk branches
        // on dropboxLinked.
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> onUnlinkOk(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dismissUnlink(dialog, which);
        });
        builder.setMessage(getResources().getText(R.string.dropbox_disclaimer)).setTitle(
                getResources().getString(R.string.notice));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks will the help of ConnectivityManager if user has connection using Wifi/Internet
     *
     * @param context
     * @return true if connection is available else false
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true for any connected active network; for example, on mobile data it returns
        // true and also shows the Wi-Fi warning toast.
        if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
            warnIfNotWifi();
            return true;
        }

        return false;

    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // A storage denial shows the denial message and then closes the screen.
        PermissionUtils.showPermissionDenied(OptionalSettings.this,true,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {


            if (resultCode == RESULT_OK) {
                // Request 1 may return no Intent, so data is checked before getData; if there is
                // still no URI, one is built through the FileProvider authority
                // "<package>.provider" from cameraFileName.
                Uri selectedImageUri = data == null ? null : data.getData();
                if (selectedImageUri == null && cameraFileName != null) {
                    selectedImageUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(cameraFileName));
                }
                File file = new File(cameraFileName);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, which finishes this screen.
        HemMobile.isReady = true;

        return;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Passcode box: an empty setting ignores unchecking and shows the disclaimer on checking.
        // Any non-empty value, including "false", opens the Passcode reset screen on unchecking
        // and shows the disclaimer on checking.
        switch (buttonView.getId()) {
            case R.id.checkBox_pcode: {
                if (ignorePasscodeChange) {

                    // A guarded call is consumed here, and the next real tap is handled normally.
                    ignorePasscodeChange = false;

                } else {
                    if (passcodeSetting.equals("")) {
                        if (!isChecked) {
                            return;
                        } else {
                            dialogMessage = getResources().getText(R.string.dialog_disclaimarmessage);
                            showPasscodeDialog("passcode");
                        }
                    } else if (!isChecked) {
                        Intent pinEntryActivityCaller = new Intent(getApplicationContext(), Passcode.class);
                        pinEntryActivityCaller.putExtra("setpasscode", false);
                        pinEntryActivityCaller.putExtra("resetpasscode", true);
                        pinEntryActivityCaller.putExtra("changepasscode", false);
                        startActivity(pinEntryActivityCaller);
                    } else {
                        dialogMessage = getResources().getText(R.string.dialog_disclaimarmessage);
                        showPasscodeDialog("passcode");

                    }

                }
                break;

            }
            case R.id.checkBox_savephotos:
                // Checking needs the disclaimer and stores true only on OK; unchecking stores
                // false at once, with no dialog.
                if (ignoreSavePhotosChange) {

                    ignoreSavePhotosChange = false;

                } else {
                    if (isChecked) {
                        dialogMessage = getResources().getString(R.string.dialog_message_save_photos);
                        showPasscodeDialog("savephotos");
                    } else {
                        SharedPreferences savePhotoPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = savePhotoPrefs.edit();
                        editor.putBoolean("savePhotos", false);
                        editor.apply();
                    }
                }

                break;
        }
    }

    /**
     * Clicks on this screen go to the per-view listeners set in onCreate.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared error counter restarts whenever this screen is created; onResume does the
        // same.
        HemMobile.errorCount = 0;
        setContentView(R.layout.optional_settings_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView txt_title = toolbar.findViewById(R.id.txt_title);


        txt_title.setText(getString(R.string.title_optional_settings));
        setSupportActionBar(toolbar);

        passcodeLockText = (TextView) findViewById(R.id.tv_passcode_lock);
        passcodeText = (TextView) findViewById(R.id.tv_passcode_text);
        savePhotosText = (TextView) findViewById(R.id.tv_save_photos_text);
        passcodeCheckBox = (CheckBox) findViewById(R.id.checkBox_pcode);
        savePhotosCheckBox = (CheckBox) findViewById(R.id.checkBox_savephotos);
        passcodeCheckBox.setOnCheckedChangeListener(this);
        savePhotosCheckBox.setOnCheckedChangeListener(this);
        changePasscodeButton = (TextView) findViewById(R.id.changePasscodeBtn);
        changePasscodeButton.setOnClickListener(passcodeClickListener);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        passcodeSetting = prefs.getString("passcode", "");

        // A stored "true" shows Change Passcode in place of the lock text, and the box is checked
        // under the guard so no dialog opens.
        if (passcodeSetting.equals("true")) {
            changePasscodeButton.setVisibility(View.VISIBLE);
            passcodeLockText.setVisibility(View.GONE);
        }

        if (passcodeSetting.equals("true")) {
            ignorePasscodeChange = true;
            passcodeCheckBox.setChecked(true);

        }
        permissionRequester = new PermissionRequester(this);
        // Asks for storage with request code 124; the grant runs onPermissionGranted, which makes
        // dropboxPath device-specific.
        permissionRequester.requestPermission(this, PermissionType.STORAGE, "STORAGE_FILE", 124, true, true, null, true, false);

        SharedPreferences pref = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
        boolean savePhotos = pref.getBoolean("savePhotos", false);
        // The box is set only when the stored value is true, so the guard is raised only when
        // setChecked will fire.
        if (savePhotos) {
            ignoreSavePhotosChange = true;
            savePhotosCheckBox.setChecked(true);
        }

        // Created before checkDropboxScheme, the button listeners and updateDropboxLinkUi, all of
        // which use it.
        dropboxManager = DropboxManager.create(this);

        checkDropboxScheme();

        authButton = findViewById(R.id.auth_button);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUnlinkDialog();
            }
        });
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackupDialog();

            }
        });
        retrieveButton = findViewById(R.id.btn_retreive);
        retrieveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestoreDialog();
            }
        });

        // Must follow the three setOnClickListener calls, which would otherwise make the buttons
        // clickable again while Dropbox is unlinked.
        updateDropboxLinkUi(dropboxManager.isLinked());
        applyRobotoFont();

        TextView                          tvLinkWithGoogleFit;
        tvLinkWithGoogleFit = findViewById(R.id.tv_google_fit_connect);
        final ImageView iv_date_arrow = findViewById(R.id.iv_date_arrow);
        final TextView tv_link_to_google = findViewById(R.id.tv_link_to_google);

        RelativeLayout link_with_googleFit = findViewById(R.id.link_with_googleFit);
        link_with_googleFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGoogleFit(OptionalSettings.this);
            }
        });

        // Google Fit Link by user
        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String isFirstLaunch = preferences.getString("isFirstLaunch", null);
        boolean isGoogleConnected = preferences.getBoolean("isGoogleConnected", false);
        boolean isCaregiver = preferences.getBoolean("isCaregiver", false);
        // Caregivers never see the Google Fit row; other users do.
        if (isCaregiver) {
            link_with_googleFit.setVisibility(View.GONE);
        } else {
            link_with_googleFit.setVisibility(View.VISIBLE);
        }
        Resources res = getResources();
        // The label and color follow the stored isGoogleConnected flag in "prefs".
        if (isGoogleConnected) {
            tv_link_to_google.setText(res.getString(R.string.unlink_with_gf));
            tv_link_to_google.setTextColor(ContextCompat.getColor(this, R.color.pfzier_blue));
        } else {
            tv_link_to_google.setText(res.getString(R.string.link_with_gf));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.optionalsettingsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.next_button:

                SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                String isFirstLaunch = preferences.getString("isFirstLaunch", null);
                // The first Done press stores "Done", the start time and a session count of 100,
                // and marks navigation to launch. Later presses leave these values alone and only
                // close the screen.
                if (isFirstLaunch == null) {

                    long appStartDateTime = SessionManager.now();
                    Logger.log("App Start time and date : " + appStartDateTime);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("isFirstLaunch", "Done");
                    editor.putLong("appStartDateTime", appStartDateTime);
                    editor.putInt("session_count", 100);
                    editor.apply();
                    launchNavigation = true;

                } else {

                    launchNavigation = false;
                }

                Intent navigationIntent = new Intent(getApplicationContext(), NavigationActivity.class);
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP with NEW_TASK lets the start from the application context reuse an
                // existing NavigationActivity and clear anything above it.
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Notify the setup screens' handlers
                if (ProfileStartUp.finishHandler != null && SetupOptIn.finishHandler != null) {
                    ProfileStartUp.finishHandler.sendEmptyMessage(0);
                    SetupOptIn.finishHandler.sendEmptyMessage(0);
                }
                if (PatientProfileSetup.mainHandler != null) {
                    // The current user's profile is saved and consent applied before the patient
                    // set-up handler is signalled.
                    if (SessionManager.getInstance().getUser() != null) {
                        FileUtils.saveProfile(SessionManager.getInstance().getUser());
                        AppInitializer.applyConsent(HemMobile.consentStatus);
                    }
                    PatientProfileSetup.mainHandler.sendEmptyMessage(0);
                }
                if (CaregiverProfileSetup.finishHandler != null) {
                    AppInitializer.setRole("caregiver");
                    AppInitializer.applyConsent(HemMobile.consentStatus);
                    // Each pending caregiver patient is saved, then the list is cleared so a later
                    // Done press saves nothing twice.
                    if (HemMobile.pendingItems != null && HemMobile.pendingItems.size() > 0) {
                        for (PatientProfile patient : HemMobile.pendingItems) {
                            FileUtils.saveProfile(patient);
                        }
                    }
                    HemMobile.pendingItems = null;
                    CaregiverProfileSetup.finishHandler.sendEmptyMessage(0);
                }
                if (launchNavigation) {

                    startActivity(navigationIntent);
                }
                // The screen finishes on every Done press, whether or not NavigationActivity was
                // started.
                finish();
                break;
            case R.id.menusafetyinfo:
                intent = new Intent(OptionalSettings.this, SafetyInfo.class);
                startActivity(intent);
                break;
            case R.id.menuterms:
                intent = new Intent(OptionalSettings.this, TermsAndConditions.class);
                startActivity(intent);
                break;
        }
        // The superclass result is returned for every item, including the three handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.next_button);
        // The next item's title is reset to Done each time the menu is prepared.
        menuItem.setTitle(R.string.done);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed on to permissionRequester so it can settle request 124.
        permissionRequester.handleResult(requestCode,permissions, grantResults);
    }

    @Override
    protected void onResume() {
        HemMobile.errorCount = 0;
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        passcodeSetting = prefs.getString("passcode", "");
        // While the static guard is still raised, the whole sync is skipped, including the
        // visibility update below.
        if (ignorePasscodeChange) {
            // do nothing
        } else {
            // The box is aligned with the stored setting, raising the guard only when the state
            // will really change, so the flag cannot go stale.
            if (passcodeSetting.equals("true")) {
                if (!passcodeCheckBox.isChecked()) {
                    ignorePasscodeChange = true;
                    passcodeCheckBox.setChecked(true);

                }

            } else {
                if (passcodeCheckBox.isChecked()) {
                    ignorePasscodeChange = true;
                    passcodeCheckBox.setChecked(false);

                }

            }
            if (passcodeSetting.equals("true")) {
                changePasscodeButton.setVisibility(View.VISIBLE);
                passcodeLockText.setVisibility(View.GONE);
            } else if (passcodeSetting.equals("false")) {
                changePasscodeButton.setVisibility(View.GONE);
                passcodeLockText.setVisibility(View.VISIBLE);

            }
        }

        // After the Dropbox sign-in started in onUnlinkOk, the return here completes it and marks
        // the UI linked; an IllegalStateException leaves the UI unchanged and shows the message.
        if (dropboxManager.isLinked()) {
            try {
                dropboxManager.completeAuth();
                updateDropboxLinkUi(true);
            } catch (IllegalStateException e) {
                showToast(getString(R.string.could_not_authenticate_with_dropbox) + e.getLocalizedMessage());

            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file name across recreation under "mCameraFileName".
        outState.putString("mCameraFileName", cameraFileName);

    }

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 124) {
            TelephonyManager phonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The id and the base path are stored before the append, so the store keeps
            // "/HemMobile/" while the field becomes "/HemMobile/<id>/".
            sessionStore.saveUserId(deviceId);
            sessionStore.savePath(dropboxPath);
            dropboxPath = dropboxPath + deviceId + "/";

        }
    }

    public void showPasscodeDialog(final String param) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> onPasscodeDialogYes(param, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> onPasscodeDialogNo(param, dialog, which));
        builder.setMessage(dialogMessage).setTitle(R.string.dialog_title);
        AlertDialog dialog = builder.create();
        // With no cancel, the user must press OK or Cancel, so No always reverts the box and the
        // stored value never drifts from what is shown.
        dialog.setCancelable(false);
        dialog.show();
    }

}
