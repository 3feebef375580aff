/*
 * Robolectric tests of the Logging tab's dashboard and of the factor-supply screens reached from
 * it, built on the LoggingKit helpers. mainScreen stores patient "1" and starts the main screen,
 * home reaches the tab's own activity, and rows reads the app database directly. State that a
 * screen reads when it starts, such as the supply row or the Fit link flag, is written before
 * mainScreen is called. A pause followed by a resume stands for the user coming back to the tab.
 * tearDown runs leave so the singleton session and the Google sign-in do not carry over into the
 * next test.
 */
package com.pelletix.hemo.logging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.reminder.Remindservice;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import core.SessionManager;
import database.DatabaseHelper;
import model.FactorData;
import model.PatientProfile;

import static com.pelletix.hemo.logging.LoggingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Logging tab's dashboard: first-use intro and the low factor-supply alert. */
@RunWith(RobolectricTestRunner.class)
public class LoggingHomeTest
{
    private static void supplyLeft(long iu)
    {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        db.updateAmountLeft("1", iu);
        db.updateSupplyMonitoring(1, "1");
        db.close();
    }

    /** The low-supply alert currently shown, or null. */
    private static AlertDialog supplyAlert()
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing() && app().getString(R.string.low_factor_supply).equals(
                    String.valueOf(shadowOf((AlertDialog) d).getTitle())))
            {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * On a first run the first-time layout and the welcome tour offer appear; after one return the
     * default layout replaces it and the first-use flag is stored as false.
     */
    @Test
    public void newUserSeesTheIntroOnceThenTheEmptyDashboard()
    {
        ActivityController<NavigationActivity> nav = mainScreen();
        LoggingHome home = home(nav);
        assertEquals(View.VISIBLE, home.findViewById(R.id.logging_home_first_time).getVisibility());
        assertEquals(app().getString(R.string.tour_offer_title_welcome),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));

        // This return is what moves the tab from the intro to the empty dashboard.
        nav.pause().resume();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.logging_home_default).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.logging_home_first_time).getVisibility());
        assertEquals(app().getString(R.string.no_entries),
                ((TextView) home.findViewById(R.id.txt_last_bleed_location)).getText().toString());
        // The preference defaults to true when absent, so this passes only if the screen wrote
        // false.
        assertTrue(!app().getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).getBoolean("isFirstUseLogging", true));
    }

    /**
     * With 80 IU left and monitoring on, the alert shows the amount through
     * threshold_factor_alert_text; the negative button schedules a reminder a day later and
     * records the click.
     */
    @Test
    public void lowSupplyAlertRemindsTomorrowThroughAnAlarmAndIsNotShownAgain()
    {
        supplyLeft(80);
        ActivityController<NavigationActivity> nav = mainScreen();
        AlertDialog alert = supplyAlert();
        assertEquals(app().getString(R.string.threshold_factor_alert_text, 80),
                String.valueOf(shadowOf(alert).getMessage()));

        // Taken before the click, so the trigger should be about now + INTERVAL_DAY; the
        // one-minute tolerance covers the time between, e.g. now T gives T + 86,400,000 ms ±
        // 60,000.
        long now = System.currentTimeMillis();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home(nav).getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - AlarmManager.INTERVAL_DAY) < 60_000);
        // The alarm's pending intent is read back to check that it targets the Remindservice
        // receiver with the expected action.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Remindservice.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("com.pelletix.factor.broadcast.ALARM", broadcast.getAction());
        assertEquals("1", rows("select isOKClicked from FactorSupply where patientId = '1'").get(0)[0]);

        nav.pause().resume();
        idle();
        assertNull(supplyAlert());
    }

    /**
     * With nothing left the alert switches to the no_more_factor_alert_text message, and its
     * neutral button opens the main screen in its "reminders" mode.
     */
    @Test
    public void emptySupplyAlertOpensTheFactorSupply()
    {
        supplyLeft(0);
        ActivityController<NavigationActivity> nav = mainScreen();
        AlertDialog alert = supplyAlert();
        assertEquals(app().getString(R.string.no_more_factor_alert_text), String.valueOf(shadowOf(alert).getMessage()));
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent next = shadowOf(home(nav)).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("reminders", next.getStringExtra("Callfrom"));
    }

    /**
     * With the Fit link flag set, the tab starts an access request for a result on start; a
     * cancelled answer followed by a return must not start a second request.
     */
    @Test
    public void refusedFitAccessIsNotAskedForAgainOnReturn()
    {
        linkedToFit();
        ActivityController<NavigationActivity> nav = mainScreen();
        LoggingHome home = home(nav);
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(ask, Activity.RESULT_CANCELED, null);
        nav.pause().resume();
        idle();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    /** The user "1" signed in, without the main screen. */
    private static void signedInUser()
    {
        // Only the id is set and nothing is stored, which is enough for screens built directly
        // without the main screen.
        PatientProfile user = new PatientProfile();
        user.setId("1");
        SessionManager.getInstance().setPatient(user);
    }

    /**
     * Patient "1" has monitoring on and patient "2" has it off; the supply screen opened with
     * patient "2"'s data must show the switch off and keep 0 for "2" after done, not take "1"'s
     * value.
     */
    @Test
    public void patientsSupplyShowsAndKeepsThatPatientsMonitoring()
    {
        supplyLeft(500);
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        db.updateSupplyMonitoring(0, "2");
        db.close();
        signedInUser();
        FactorData factor = new FactorData();
        factor.setPatientId("2");
        factor.setOrderReminder("100");
        factor.setAmountLeft(500);
        EditFactorSupply supply = Robolectric.buildActivity(EditFactorSupply.class, new Intent(app(), EditFactorSupply.class)
                .putExtra("editPatientFactorSupplyFlow", true).putExtra("factor_data", factor)).setup().get();
        assertFalse(((CompoundButton) supply.findViewById(R.id.monitor_switch)).isChecked());
        menu(supply, R.id.menu_done);
        assertEquals("0", rows("select isSupplyMonitoring from FactorSupply where patientId = '2'").get(0)[0]);
    }

    /**
     * 200 out of a 1000 supply is accepted and moves on to EditFactorSupply; replacing it with
     * text must then give the minimum-value toast and start nothing.
     */
    @Test
    public void orderReminderRefusesTextEnteredAfterAnAcceptedNumber()
    {
        signedInUser();
        FactorData factor = new FactorData();
        factor.setPatientId("1");
        factor.setTotalSupply(1000);
        factor.setAmountLeft(1000);
        OrderReminder screen = Robolectric.buildActivity(OrderReminder.class, new Intent(app(), OrderReminder.class)
                .putExtra("factorSupplyFlow", true).putExtra("factor_data", factor)).setup().get();
        EditText reminder = screen.findViewById(R.id.et_orderreminder);
        reminder.setText("200");
        menu(screen, R.id.menu_done);
        assertEquals(EditFactorSupply.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        reminder.setText("abc");
        menu(screen, R.id.menu_done);
        assertEquals(app().getString(R.string.order_reminder_min_value_alert_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @After
    public void tearDown()
    {
        leave();
    }

    /**
     * Two walks yesterday, read back from Fit, must be stored as one daily step entry totalling
     * 1200 and shown on the dashboard.
     */
    @Test
    public void stepsFromFitBecomeStepEntriesAndShowOnTheDashboard() throws InterruptedException
    {
        linkedToFit();
        ActivityController<NavigationActivity> nav = mainScreen();
        allowSignIn(home(nav));
        HistoryClient fit = Fitness.getHistoryClient(app(), GoogleSignIn.getLastSignedInAccount(app()));
        // yesterday is the start of the previous epoch day: integer division drops the part of
        // today, e.g. now = 10.5 days gives (10 - 1) * day = 9 days, which is a UTC midnight.
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1), yesterday = (now / day - 1) * day;
        // Removes step data from the epoch to now so data from other runs do not add to the total.
        fit.deleteData(new DataDeleteRequest.Builder().setTimeInterval(1, now, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        DataSource tracker = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW).setStreamName("tracker").setAppPackageName("org.example.tracker").build();
        DataSet.Builder steps = DataSet.builder(tracker);
        // Each pair is {hour after yesterday's start, steps}: 700 steps at hour 3 and 500 at hour
        // 4, each over 600,000 ms (ten minutes).
        for (int[] walk : new int[][]{{3, 700}, {4, 500}})
        {
            long at = yesterday + TimeUnit.HOURS.toMillis(walk[0]);
            steps.add(DataPoint.builder(tracker).setTimeInterval(at, at + 600_000, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_STEPS, walk[1]).build());
        }
        fit.insertData(steps.build());

        nav.pause().resume();
        // The screen reads Fit on worker threads, so the looper is run until a step row exists.
        await(() -> !rows("select * from StepsActivity").isEmpty());
        List<String[]> saved = rows("select s.Steps, s.StartTime, s.EndTime, pa.name, pa.patientID"
                + " from StepsActivity s, PatientAttribute pa where pa._id = s.patientAttributeID");
        assertEquals(1, saved.size());
        // Expected single row: 700 + 500 = 1200 steps, a span from yesterday to yesterday + day,
        // an attribute named "steps", and patient "1".
        assertEquals(String.join("|", "1200", "" + yesterday, "" + (yesterday + day), "steps", "1"), String.join("|", saved.get(0)));
        assertEquals("1200 Steps", ((TextView) home(nav).findViewById(R.id.txt_last_activity_location)).getText().toString());
        // Removes the inserted steps again so later tests start without them.
        fit.deleteData(new DataDeleteRequest.Builder().setTimeInterval(1, now, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
    }
}
