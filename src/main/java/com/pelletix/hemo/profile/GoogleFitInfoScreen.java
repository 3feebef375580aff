/*
 * Lets the user link or unlink the app's step-count access with Google Fit, and then sends them on
 * to the next setup or navigation screen. The boolean "isGoogleConnected" in the "prefs" shared
 * preferences drives the whole flow. When it is false, pressing continue either completes the link
 * at once, if the account already holds the fitness scopes, or asks for them with request code 1,
 * whose result comes back through onActivityResult. When it is true, the press disables Fit
 * through the config client and clears the flag. Each outcome writes ConnectionState.state through
 * ConnectionStatusStore and refreshes the link text and the next-menu title. The static
 * OptionalSettings.launchNavigation, together with the "isAppUpdated" extra and the
 * "isFirstLaunch" preference, decides where the user goes afterwards and when this screen closes
 * itself.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataType;
import com.pelletix.hemo.R;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import common.BaseActivity;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;

import j4.ConnectionStatusStore;
import j4.Logger;

import database.DatabaseHelper;

import common.ConnectionState;
import core.SessionManager;

/**
 * Also receives the confirm and cancel callbacks from PermissionRequester's own prompt through
 * PermissionUtils.PermissionCallback.
 */
public class GoogleFitInfoScreen extends BaseActivity implements PermissionUtils.PermissionCallback {

    private LinearLayout continueButton;
    /**
     * Name of the screen that opened this one, taken from the "callFromActivity" extra and passed
     * on to OptionalSettings as "activitycomingfromsetupclass"; it stays empty when the extra is
     * missing.
     */
    private String callFromActivity = "";
    /**
     * Built once in onCreate, and the same options are used for account lookup, the permission
     * check, the permission request and the disable call, so all four see the same scope set.
     */
    private FitnessOptions fitRequest;
    /**
     * Kept across activity recreation under "auth_state_pending", and reset once the
     * request-code-1 result arrives.
     */
    private boolean authStatePending = false;
    private boolean appUpdated;
    /**
     * Must be non-null before any permission result arrives, because onRequestPermissionsResult
     * hands every result to it; onCreate assigns it unconditionally.
     */
    private PermissionRequester permissionHelper = null;

    /**
     * Stays null until onCreateOptionsMenu runs, which may be after the first updateLinkUi call
     * from onResume, so updateLinkUi checks it before use.
     */
    private MenuItem nextMenuItem;
    private TextView linkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_fit_info_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.txt_title);
        mTitle.setText(R.string.title_google_fit_info_screen);
        setSupportActionBar(toolbar);

        // On recreation, for example after a rotation while the account permission screen is open,
        // restores the pending flag written in onSaveInstanceState.
        if (savedInstanceState != null) {
            authStatePending = savedInstanceState.getBoolean("auth_state_pending");
        }

        // getExtras() returns null for an intent without extras; the resulting exception is caught
        // and logged, leaving callFromActivity empty.
        try {
            callFromActivity = getIntent().getExtras().getString("callFromActivity", "");

        } catch (Exception ex) {
            Logger.info("Exception " + ex);
        }

        linkText = findViewById(R.id.txv_Link_with_google_fit);
        continueButton = findViewById(R.id.button_continue);
        // access levels: 0 = read, 1 = write
        fitRequest = FitnessOptions
                .builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();

        permissionHelper = new PermissionRequester(this);

        // ACTIVITY_RECOGNITION became a runtime permission in Android Q (API 29), so older
        // versions skip the prompt; request id 125 comes back in onPermissionConfirmed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionHelper = new PermissionRequester(this);
            permissionHelper.requestPermission(this, PermissionType.ACTIVITY, "ACTIVITY_RECOGNITION", 125, false, true, null, false, false);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.info("Connecting...");

                // Without a network only a toast is shown, and connectGoogleFit is not called.
                if (SessionManager.isNetworkAvailable(getApplicationContext()))
                    connectGoogleFit();
                else
                    Toast.makeText(getApplicationContext(), R.string.you_dont_have_internet_connection, Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onPermissionConfirmed(int requestId) {
        // Only id 125 is acted on: after the user accepts PermissionRequester's prompt, the system
        // permission dialog is requested through PermissionUtils.
        if (requestId == 125) {
            String[] permissions = { Manifest.permission.ACTIVITY_RECOGNITION };
            PermissionUtils.requestPermissions(this, true, permissions);
        }
    }

    @Override
    public void onPermissionCancelled(int requestId) { }

    /**
     * Toggles the link based on the stored flag. Example: the first press with the flag false and
     * no granted scopes calls GoogleSignIn.requestPermissions; an OK result leads to
     * onGoogleFitConnected, which sets the flag to true, so the next press takes the unregister
     * branch.
     */
    private void connectGoogleFit() {
        final boolean registered = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("isGoogleConnected", false);

        if (!registered) {
            Log.i("FIT", "!isGoogleConnected!!!");
            if (hasFitPermission()) {
                Log.i("FIT", "onSuccessfulGoogleFitConnection!!!");
                onGoogleFitConnected();
            }
            else {
                Log.i("FIT", "requestPermissions!!!");

                GoogleSignInAccount account = getGoogleAccount();
                // Request code 1 must match the check in onActivityResult, or the granted result
                // is ignored.
                GoogleSignIn.requestPermissions(this, 1, account, fitRequest);
            }
        } else {// We want to unregister a user
            final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Indeterminate dialog, dismissed by both the success listener and the failure
            // listener.
            final ProgressDialog pd = ProgressDialog.show      (this, "", getString(R.string.please_wait), true);
            GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(this, fitRequest);

            // disableFit runs asynchronously, and the flag and state change only in the success
            // listener, so on failure the user stays linked.
            Fitness.getConfigClient(this, account)
                    .disableFit()
                    .addOnSuccessListener(unused -> onGoogleFitDisabled(prefs, pd, unused))
                    .addOnFailureListener(e -> onGoogleFitDisableFailed(pd, e));

        }
    }

    private GoogleSignInAccount getGoogleAccount(){
        return GoogleSignIn.getAccountForExtension(this, fitRequest);
    }

    /**
     * Undoes the link: sets the flag to false, sets the state to 3 and persists it, and marks the
     * local database sync status "online", opening and closing the helper around that single
     * write.
     */
    private void onGoogleFitDisabled(SharedPreferences prefs, ProgressDialog pd, Void unused) {
        Logger.info("Google Fit disabled");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isGoogleConnected", false);
        editor.apply();
        ConnectionState.state = 3;
        ConnectionStatusStore.saveState(getApplicationContext(), ConnectionState.state);
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        db.setSyncStatus("online");
        db.close();
        updateLinkUi();
        if (pd != null) pd.dismiss();
    }

    /**
     * Leaves the flag and the stored state as they were, so the screen still shows the linked
     * state.
     */
    private void onGoogleFitDisableFailed(ProgressDialog pd, Exception e) {
        Logger.info("Google Fit wasn't disabled " + e);
        if (pd != null) pd.dismiss();
        Toast.makeText(getApplicationContext(), R.string.google_fit_was_not_disabled, Toast.LENGTH_SHORT).show();
    }

    private boolean hasFitPermission() {

        GoogleSignInAccount account = getGoogleAccount();
        // True only when the account returned by getAccountForExtension holds every data type and
        // access pair in fitRequest.
        return GoogleSignIn.hasPermissions(account, fitRequest);
    }

    private void onGoogleFitConnected() {
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flag guard makes a repeat call after a successful link do nothing, so the navigation
        // below cannot start twice.
        if (!prefs.getBoolean("isGoogleConnected", false)) {
            Logger.info("Connected!!!");
            Logger.info("Now you are registered with GF");

            // Put to the local storage
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isGoogleConnected", true);
            editor.apply();

            // State 2 is written here for a link and state 3 in onGoogleFitDisabled for an unlink.
            ConnectionState.state = 2;
            ConnectionStatusStore.saveState(getApplicationContext(), ConnectionState.state);

            updateLinkUi();

            appUpdated = getIntent().getBooleanExtra("isAppUpdated", false);
            // During an app update the user goes straight to NavigationActivity and this screen
            // closes; otherwise OptionalSettings opens and this screen stays on the back stack
            // unless the first-launch check below closes it.
            if (appUpdated) {
                Intent navigationIntent = new Intent(getApplicationContext(), NavigationActivity.class);
                navigationIntent.putExtra("isAppUpdated", true);
                navigationIntent.putExtra("Callfrom", "");
                startActivity(navigationIntent);
                finish();
            } else {
                Intent settingsIntent = new Intent(getApplicationContext(), OptionalSettings.class);
                settingsIntent.putExtra("activitycomingfromsetupclass", callFromActivity);
                settingsIntent.putExtra("camefromprofile", true);
                startActivity(settingsIntent);
            }

            Logger.info("Done Process");

            // Any stored "isFirstLaunch" value marks the setup flow: launchNavigation is raised so
            // that screens checking it in onResume, this one included, close.
            if(prefs.getString("isFirstLaunch", null) != null) {
                OptionalSettings.launchNavigation = true;
                finish();
            }
        }

    }

    private void updateLinkUi() {
        // Reads the flag fresh on each call, so the UI reflects writes made by the connect and
        // disconnect handlers.
        final boolean registered = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("isGoogleConnected", false);

        // Update button
        linkText.setText(registered ? getResources().getString(R.string.unlink_with_gf) : getResources().getString(R.string.link_with_gf));

        if (registered) {
            linkText.setTextColor(ContextCompat.getColor(this, R.color.pfzier_blue));
        }

        if(nextMenuItem != null) {
            nextMenuItem.setTitle(registered ? getResources().getString(R.string.button_next) : getResources().getString(R.string.button_skip));

            // The "fromOptionalSetting" extra overrides Next or Skip with Cancel, matching
            // onCreateOptionsMenu.
            if (getIntent().getBooleanExtra("fromOptionalSetting", false)) {
                nextMenuItem.setTitle(getResources().getString(R.string.button_cancel));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; a cancelled or failed result clears the pending flag but
        // leaves the link flag unchanged.
        if (requestCode == 1) {
            authStatePending = false;
            if (resultCode == RESULT_OK) {
                Log.i("FIT", "resultCode == RESULT_OKd");
                onGoogleFitConnected();
            }

        }
    }

    @Override
    public void onBackPressed() {

        String firstLaunch = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("isFirstLaunch", null);
        boolean isAppUpdated = getIntent().getBooleanExtra("isAppUpdated", false);

        // In the setup flow, and not during an app update, back moves forward to OptionalSettings
        // and raises launchNavigation instead of the default back behaviour.
        if(firstLaunch != null && !isAppUpdated){
            Intent settingsIntent = new Intent(getApplicationContext(), OptionalSettings.class);
            settingsIntent.putExtra("activitycomingfromsetupclass", callFromActivity);
            settingsIntent.putExtra("camefromprofile", true);
            startActivity(settingsIntent);
            OptionalSettings.launchNavigation = true;
            finish();


        }else{
            super.onBackPressed();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.google_fit_info_menu, menu);

        nextMenuItem = menu.findItem(R.id.next_button);
        final boolean registered = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("isGoogleConnected", false);

        if (getIntent().getBooleanExtra("fromOptionalSetting", false)) {
            nextMenuItem.setTitle(getResources().getString(R.string.button_cancel));
        } else {
            // The title is set from the flag at inflation time; later link changes reach it
            // through updateLinkUi.
            nextMenuItem.setTitle(registered ? getResources().getString(R.string.button_next) : getResources().getString(R.string.button_skip));
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("auth_state_pending", authStatePending);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean launchFromProfileRegular;
        switch (item.getItemId()) {

            // Three routes: during an app update go to NavigationActivity; with no "isFirstLaunch"
            // value open OptionalSettings and keep this screen; otherwise open OptionalSettings,
            // raise launchNavigation and close.
            case R.id.next_button:
                launchFromProfileRegular = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("isFirstLaunch", null) == null;
                appUpdated = getIntent().getBooleanExtra("isAppUpdated", false);

                if (appUpdated) {
                    Intent navigationIntent = new Intent(this, NavigationActivity.class);
                    navigationIntent.putExtra("isAppUpdated", true);
                    navigationIntent.putExtra("Callfrom", "");
                    startActivity(navigationIntent);
                    finish();
                } else if (launchFromProfileRegular) {
                    Intent settingsIntent = new Intent(getApplicationContext(), OptionalSettings.class);
                    settingsIntent.putExtra("activitycomingfromsetupclass", callFromActivity);
                    settingsIntent.putExtra("camefromprofile", true);
                    startActivity(settingsIntent);

                } else {
                    Intent settingsIntent = new Intent(getApplicationContext(), OptionalSettings.class);
                    settingsIntent.putExtra("activitycomingfromsetupclass", callFromActivity);
                    settingsIntent.putExtra("camefromprofile", true);
                    startActivity(settingsIntent);
                    OptionalSettings.launchNavigation = true;
                    finish();
                }
                break;
            // The toolbar home arrow uses the same routing as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Requires the menu to hold at least three items; the ids are checked first, so a menu
        // with other items at positions 1 and 2 is left visible.
        MenuItem mSafetyInfo = menu.getItem(1);
        MenuItem mTerms = menu.getItem(2);

        if (mSafetyInfo.getItemId() == R.id.menusafetyinfo && mTerms.getItemId() == R.id.menuterms) {
            mSafetyInfo.setVisible(false);
            mSafetyInfo.setEnabled(false);
            mTerms.setVisible(false);
            mTerms.setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded, and the helper matches it by requestCode.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdated = getIntent().getBooleanExtra("isAppUpdated", false);
        // Once launchNavigation is set, by this screen or another, coming back here closes this
        // screen unless it was opened for an app update.
        if(OptionalSettings.launchNavigation &&  !appUpdated) {
            finish();
        }
        updateLinkUi();
    }
}
