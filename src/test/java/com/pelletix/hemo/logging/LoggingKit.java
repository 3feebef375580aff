package com.pelletix.hemo.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LocalActivityManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelletix.hemo.profile.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;

import core.PatientLoader;
import core.SessionManager;
import database.DatabaseHelper;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the logging tests: the main screen with its Logging tab, and the form pickers. */
final class LoggingKit
{
    static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user who finished the setup (patient "1" stored), on the main screen's Logging tab. */
    static ActivityController<NavigationActivity> mainScreen()
    {
        PatientProfile p = new PatientProfile();
        p.setId("1");
        p.setFirstName("Ann");
        p.setLastName("Lee");
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        db.savePatient(p);
        db.close();
        SessionManager.getInstance().setPatient(PatientLoader.load("1", app()));
        ActivityController<NavigationActivity> nav = Robolectric.buildActivity(NavigationActivity.class).setup();
        idle();
        return nav;
    }

    /**
     * The Logging tab's activity. On a device its parent is the main screen; Robolectric's activity shadow keeps
     * its own parent field, which the tab host never sets, so the link is made here.
     */
    static LoggingHome home(ActivityController<NavigationActivity> nav)
    {
        LoggingHome home = (LoggingHome) ReflectionHelpers.<LocalActivityManager>getField(nav.get(), "activityManager").getCurrentActivity();
        shadowOf(home).setParent(nav.get());
        return home;
    }

    /** Taps a tile of the dashboard and returns the form intent the main screen started, checking its request code. */
    static Intent tile(ActivityController<NavigationActivity> nav, int tileId, int requestCode)
    {
        home(nav).findViewById(tileId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(nav.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Back on the main screen after a form: its result, then the Logging tab resumes. */
    static void back(ActivityController<NavigationActivity> nav, Intent form, int requestCode)
    {
        nav.pause();
        shadowOf(nav.get()).receiveResult(form, Activity.RESULT_OK, null);
        nav.resume();
        idle();
    }

    /** A finger tap on the picture of an image view, at a point of the picture (its pixels). */
    static void tap(ImageView view, float x, float y)
    {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        float sx = m[Matrix.MTRANS_X] + x * m[Matrix.MSCALE_X], sy = m[Matrix.MTRANS_Y] + y * m[Matrix.MSCALE_Y];
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, sx, sy, 0));
        idle();
    }

    static void menu(Activity a, int id)
    {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static void pick(Activity a, int row, int which)
    {
        a.findViewById(row).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        idle();
    }

    static void date(Activity a, int row, int year, int month, int day)
    {
        a.findViewById(row).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void time(Activity a, int row, int hour, int minute)
    {
        a.findViewById(row).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void button(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Rows of a query on the app's database, each as its columns' strings. */
    static List<String[]> rows(String sql, String... args)
    {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        List<String[]> out = new ArrayList<>();
        try (Cursor c = db.getDatabase().rawQuery(sql, args))
        {
            while (c.moveToNext())
            {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = c.getString(i);
                }
                out.add(row);
            }
        }
        db.close();
        return out;
    }

    /** The user linked Google Fit earlier (the flag the settings' Fit link keeps); the Logging screens read it. */
    static void linkedToFit()
    {
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isGoogleConnected", true).commit();
    }

    /** Allows, on the Google sign-in page, the Fit access that the screen asked for. */
    static void allowSignIn(Activity asking)
    {
        Intent ask = shadowOf(asking).getNextStartedActivityForResult().intent;
        SignInActivity page = Robolectric.buildActivity(SignInActivity.class, ask).setup().get();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    /** Signs out and empties the app's session, which outlives a test (static state), for the next test. */
    static void leave()
    {
        Storage.getInstance(app()).clear();
        SessionManager.getInstance().setPatient(null);
        SessionManager.getInstance().setPainLevel(null);
    }

    /** Runs the main looper until the condition holds (the screens read and write Fit on worker threads). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
