/*
 * Sets up process-wide state when the app starts. It loads the SQLCipher native libraries,
 * creates, upgrades and seeds the database tables, then loads the saved patient into
 * SessionManager with a caregiver flag taken from the stored role. It then registers a screen-off,
 * screen-on and boot receiver, copies saved connection values into ConnectionState, and
 * initialises analytics. The role is kept in the "hemoConfig" preferences under "currentUser", and
 * getCurrentRole reads it again on every call. Static fields hold counters and screen timings that
 * any class can read or reset.
 */
package com.pelletix.hemo.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import model.PatientProfile;

import com.pelletix.hemo.reminder.Remindservice;

import helpers.Analytics;
import j4.ConnectionStatusStore;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import common.ConnectionState;
import core.PatientLoader;
import core.SessionManager;
import database.DatabaseHelper;
import startup.ContextInstaller;

public class HemMobile extends Application {
    public static ArrayList<PatientProfile> pendingItems;
    public static int pendingCount = 0;
    public static long screenOffTime=0L;
    public static long screenOnTime=0L;
    public static long screenOffDuration = 0L;
    public static int errorCount = 0;
    public static Boolean isScreenOn = null;
    private static HemMobile instance;
    public static Boolean isReady = false;
    public static String consentStatus = "NO";
    /**
     * Cache of the last role read or set; every getCurrentRole call overwrites it from
     * preferences.
     */
    private UserRole currentRole;
    public enum UserRole{
        PATIENT,
        CAREGIVER
    }

    public static int notificationLevel=1;

    public static HemMobile getInstance() {
        return instance;
    }

    /**
     * Deletes a file or a directory tree depth-first and stops at the first child that cannot be
     * removed. A null or missing argument returns false.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list()) {
                boolean success = deleteRecursively(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            // A plain file is deleted directly; a null argument short-circuits to false.
            return dir != null && dir.delete();
        }
    }

    /**
     * Wipes every entry in the app's data directory (the parent of the cache dir) except "lib".
     */
    public void clearAppData() {
            File cache= getCacheDir();
            File appDir = new File(cache.getParent());
            if (appDir.exists()) {
                for (String s : appDir.list()) {
                    if (!s.equals("lib")){
                        // The result is ignored, so a subtree that fails to delete keeps its
                        // remaining files and the loop moves on to the next entry.
                        deleteRecursively(new File(appDir, s));

                }
            }
        }
    }

    /**
     * Zeroes only the three screen timing fields; errorCount, pendingCount and the other static
     * fields keep their values.
     */
    public static void resetCounters(){
        screenOffTime=0L;
        screenOnTime=0L;
        screenOffDuration=0L;
    }
    private void saveCurrentRole(UserRole role){
        SharedPreferences prefs = getSharedPreferences("hemoConfig",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("currentUser",role.toString());
        editor.apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs as soon as the base context is attached, before onCreate.
        ContextInstaller.install(this);
    }
    public UserRole getCurrentRole(){
        SharedPreferences prefs = getSharedPreferences("hemoConfig", MODE_PRIVATE);
        // A missing key gives CAREGIVER. A stored string that is not an enum name makes valueOf
        // throw IllegalArgumentException.
        currentRole = UserRole.valueOf(prefs.getString("currentUser", UserRole.CAREGIVER.toString()));
        return currentRole;
    }
    public UserRole getUserRole(){
        return getCurrentRole();
    }
    /**
     * The field changes at once; apply writes the preference to disk asynchronously.
     */
    public void setCurrentRole(UserRole currentRole){
        this.currentRole = currentRole;
        saveCurrentRole(currentRole);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native libraries must be loaded before any SQLCipher database is opened, so this
        // comes ahead of DatabaseHelper.
        SQLiteDatabase.loadLibs(this);
        // getInstance returns null until this assignment has run.
        instance = this;
        SessionManager.getInstance();
        isReady = false;
        // The order matters: tables are created, then upgraded, then filled with defaults.
        DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
        dbh.createTables();
        dbh.upgradeTables();
        dbh.seedDefaults();

        SharedPreferences prefs = getSharedPreferences("hemoConfig", MODE_PRIVATE);

        // Falls back to patient id "1" when no id has been stored.
        String pid = prefs.getString("patientid", "1");

        // Both branches load the same patient; only the caregiver flag differs.
        if(UserRole.CAREGIVER == getCurrentRole()) {

            SessionManager.getInstance().setPatient(PatientLoader.load(pid, getApplicationContext()));
            SessionManager.getInstance().setCaregiver(true);
        } else {
            SessionManager.getInstance().setPatient(PatientLoader.load(pid, getApplicationContext()));
            SessionManager.getInstance().setCaregiver(false);

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(new Remindservice(), filter);

        prefs = getSharedPreferences("hemoConfig", MODE_PRIVATE);

        boolean caregiver = SessionManager.getInstance().isCaregiver();
        // Writes the role back from the session flag, so a role that was only defaulted to
        // CAREGIVER becomes explicitly stored.
        setCurrentRole(caregiver?UserRole.CAREGIVER:UserRole.PATIENT);

        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        boolean savedConnectedState = preferences.getBoolean("isBriratecConnected", false);

        // Restores the saved connection values into static fields before any screen reads them.
        ConnectionState.status = ConnectionStatusStore.getStatus(getApplicationContext());
        ConnectionState.lastStatus = ConnectionStatusStore.getLastStatus(getApplicationContext());
        ConnectionState.connected = ConnectionStatusStore.getConnected(getApplicationContext());


        //Analytics
        Analytics.getInstance().init(getApplicationContext());

    }
}
