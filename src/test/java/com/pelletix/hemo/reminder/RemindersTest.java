/*
 * Robolectric tests of the reminder feature from adding through firing. They cover the add flow,
 * reviewing and saving picked dates, and the tab with its upcoming and past lists and factor
 * supply bar. They also cover editing and deleting, alarms scheduled with AlarmManager, the
 * notification and alert after an alarm fires, the alarm popup, and re-arming after boot. Each
 * test starts with patient "1" saved and in the session, and with AsyncTask work run at once on
 * the calling thread. Rows are inserted and read straight through DatabaseHelper, and alarms are
 * read from the shadow AlarmManager. Dates are built as day offsets from today.
 */
package com.pelletix.hemo.reminder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.EditFactorSupply;
import com.pelletix.hemo.logging.EditTotalSupply;
import com.pelletix.hemo.profile.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import core.SessionManager;
import database.DatabaseHelper;
import helpers.AgeTracker;
import model.FactorData;
import model.PatientProfile;
import model.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders: review and save, the tab, edit and delete, alarms, notification and reboot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Action that the tests expect on every scheduled reminder intent sent to ReminderReceiver.
     */
    private static final String ALARM = "com.pelletix.reminders.broadcast.ALARM";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One helper shared by the whole test; each use opens and closes it around its queries.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    public void setUp() {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        db.open();
        db.savePatient(patient);
        db.close();
        SessionManager.getInstance().setPatient(patient);
        // AsyncTask work runs on the calling thread as soon as it is submitted, so list loads and
        // saves finish inside the click that starts them; the delete test swaps this for a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        // Keeps the current time of day; Calendar.add rolls the month, e.g. offset 1 on the 31st
        // of a 31-day month gives the 1st of the next.
        day.add(Calendar.DATE, offset);
        return day;
    }

    private static String date(int offset) {
        // M/d/yyyy has no zero padding, e.g. the 5th of March is 3/5/yyyy.
        return new SimpleDateFormat("M/d/yyyy").format(day(offset).getTime());
    }

    private int save(String type, int dayOffset, int repeat) {
        db.open();
        // Inserts a reminder at 10:30 with the given repeat, alert 0 and empty notes for patient
        // "1", and returns the new row id.
        long id = db.insertReminder(type, date(dayOffset), 10, 30, repeat, 0, "", "1");
        db.close();
        return (int) id;
    }

    private void saveQuarterOfTheSupplyLeft() {
        // Sets the patient's factor type and stores 250 left of 1000, which the tab shows as 25
        // percent.
        SessionManager.getInstance().getPatient().setFactorType("Advate");
        FactorData supply = new FactorData();
        supply.setPatientId("1");
        supply.setFactorName("Advate");
        supply.setTotalSupply(1000);
        supply.setAmountLeft(250);
        db.open();
        db.saveFactorData(supply);
        db.close();
    }

    private List<String[]> rows() {
        db.open();
        // All eight columns are read as strings in id order, so numbers come back as text, e.g.
        // hour "10".
        Cursor c = db.rawQuery("select _id, remind_type, Date, hour, minutes, Repeat, Alert, notes from Reminder order by _id");
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            String[] row = new String[8];
            for (int i = 0; i < 8; i++) row[i] = c.getString(i);
            rows.add(row);
        }
        c.close();
        db.close();
        return rows;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RemainderActivity openTab(Intent intent) {
        RemainderActivity tab = Robolectric.buildActivity(RemainderActivity.class, intent).setup().get();
        idle();
        return tab;
    }

    private static void clickOk() {
        // Presses the positive button of the latest alert dialog, then idles so work its handler
        // posts also runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseItem(int index) {
        // Picks an item of the latest alert dialog's list by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void addingStartsWithTheTypeAndACustomTypeReachesTheCalendar() {
        RemainderActivity tab = openTab(new Intent());
        // Adding asks first; OK leads to the screen for choosing the type and dates.
        tab.findViewById(R.id.btn_add_reminder).performClick();
        clickOk();
        Intent choose = next(tab);
        assertEquals(ReminderChooseTypeAndDatesActivity.class.getName(), choose.getComponent().getClassName());

        ReminderChooseTypeAndDatesActivity types = Robolectric.buildActivity(ReminderChooseTypeAndDatesActivity.class, choose).setup().get();
        types.findViewById(R.id.tv_remtype).performClick();
        // Item 2 of the type list opens the custom type screen; its result is handed back with
        // receiveResult because each screen is built on its own.
        chooseItem(2);
        Intent custom = next(types);
        Reminderslist list = Robolectric.buildActivity(Reminderslist.class, custom).setup().get();
        // An empty type is refused with a toast before a typed one is accepted.
        list.findViewById(R.id.button1).performClick();
        assertEquals("Please enter valid reminder type", ShadowToast.getTextOfLatestToast());
        ((EditText) list.findViewById(R.id.editText1)).setText("Physiotherapy");
        list.findViewById(R.id.button1).performClick();
        shadowOf(types).receiveResult(custom, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        types.findViewById(R.id.btn_choose_dates).performClick();
        Intent calendar = next(types);
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        // The calendar receives the custom type under k10.
        assertEquals("Physiotherapy", calendar.getStringExtra("k10"));
    }

    @Test
    public void reviewedDatesAreSavedWithTheDetailsEditedForOne() throws Exception {
        ArrayList<Reminder> picked = new ArrayList<>();
        // Dates are given out of order, three days then one, so a sorted review list shows
        // tomorrow in row 0.
        for (int offset : new int[]{3, 1}) {
            Reminder reminder = new Reminder();
            reminder.setDate(date(offset));
            reminder.setDayName("Mon");
            // Hour 14 with "pm" reaches the detail screen as "02:30" and "pm".
            reminder.setHour("14");
            reminder.setMinutes("30");
            reminder.setSeconds("00");
            reminder.setAmPm("pm");
            reminder.setUserId("1");
            reminder.setEventType("Reorder Factor");
            reminder.setReminderId("-1");
            picked.add(reminder);
        }
        ReminderListActivity review = Robolectric.buildActivity(ReminderListActivity.class,
                new Intent().putExtra("dates_list", picked)).setup().get();
        ListView rows = review.findViewById(R.id.lv_reminders);
        assertEquals(date(1), ((TextView) rows.getChildAt(0).findViewById(R.id.tv_date)).getText().toString());
        // Opens row 1, the date three days ahead.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Intent open = next(review);
        assertEquals("02:30", open.getStringExtra("time"));
        assertEquals("pm", open.getStringExtra("time_AMPM"));

        ReminderDetailActivity detail = Robolectric.buildActivity(ReminderDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.rel_rem_repeat).performClick();
        // Repeat item 1 and alert item 4 end up as repeat 7 and alert -60 in the saved row.
        chooseItem(1);
        detail.findViewById(R.id.rel_rem_alert).performClick();
        chooseItem(4);
        ((TextView) detail.findViewById(R.id.edt_notesreminder)).setText("new box");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.remindersdone));
        shadowOf(review).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());

        review.onOptionsItemSelected(new RoboMenuItem(R.id.remindersdone));
        // Saving finishes off the calling thread, so the test waits up to about 2 s (200 × 10 ms),
        // idling each time, until the review screen finishes.
        for (int i = 0; i < 200 && !review.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        Intent home = next(review);
        assertEquals(NavigationActivity.class.getName(), home.getComponent().getClassName());
        // Home opens with Callfrom "reminders", which the main screen tests show selects the
        // reminders tab.
        assertEquals("reminders", home.getStringExtra("Callfrom"));
        List<String[]> saved = rows();
        assertEquals(2, saved.size());
        // Columns after _id are type, date, hour, minutes, repeat, alert and notes; the untouched
        // row keeps 0, 0 and empty notes, the edited one holds the chosen values.
        assertEquals(List.of("Reorder Factor", date(1), "14", "30", "0", "0", ""), List.of(saved.get(0)).subList(1, 8));
        assertEquals(List.of("Reorder Factor", date(3), "14", "30", "7", "-60", "new box"), List.of(saved.get(1)).subList(1, 8));
    }

    @Test
    public void tabListsUpcomingAndPastRemindersArmsTheUpcomingAlarmAndShowsTheSupply() {
        // One reminder two days ahead repeating every 7 days and one three days past; only the
        // upcoming one gets an alarm.
        int upcoming = save("Doctor Appointment", 2, 7);
        save("Reorder Factor", -3, 0);
        saveQuarterOfTheSupplyLeft();
        RemainderActivity tab = openTab(new Intent());
        assertEquals(25, ((ProgressBar) tab.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_current_track1).getVisibility());

        ListView future = tab.findViewById(R.id.listView2);
        ListView past = tab.findViewById(R.id.listView_pastrem);
        assertEquals(1, future.getAdapter().getCount());
        assertEquals(1, past.getAdapter().getCount());
        assertEquals("Doctor Appointment", ((TextView) future.getChildAt(0).findViewById(R.id.Reminderlisttext)).getText().toString());
        // Past rows show the date followed by the time with a lower-case am/pm.
        assertEquals(date(-3) + " 10:30 am", ((TextView) past.getChildAt(0).findViewById(R.id.Remindertypetext)).getText().toString());

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        Calendar when = day(2);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        // Compared in whole seconds, since day() keeps today's milliseconds and only hour, minute
        // and second are reset here.
        assertEquals(when.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // Repeat 7 becomes a repeat interval of seven days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(ALARM, fired.getAction());
        // The alarm intent carries the row id as AlarmID, tying the alarm to its reminder.
        assertEquals(upcoming, fired.getIntExtra("AlarmID", -1));

        // Entering a supply opens the total editor with the factor type; the edit link opens the
        // factor supply editor.
        tab.findViewById(R.id.enter_factor_supply_btn).performClick();
        Intent total = next(tab);
        assertEquals(EditTotalSupply.class.getName(), total.getComponent().getClassName());
        assertEquals("Advate", total.getStringExtra("factor_type"));
        tab.findViewById(R.id.tv_edit_factor_supply).performClick();
        assertEquals(EditFactorSupply.class.getName(), next(tab).getComponent().getClassName());
    }

    @Test
    public void savedReminderIsEditedFromTheList() {
        int id = save("Doctor Appointment", 2, 0);
        RemainderActivity tab = openTab(new Intent());
        ListView future = tab.findViewById(R.id.listView2);
        // Tapping the upcoming row opens Newreminder for that row.
        future.performItemClick(future.getChildAt(0), 0, 0);
        Intent edit = next(tab);
        assertEquals(Newreminder.class.getName(), edit.getComponent().getClassName());

        Newreminder editor = Robolectric.buildActivity(Newreminder.class, edit).setup().get();
        assertEquals("Doctor Appointment", ((TextView) editor.findViewById(R.id.txtview_remtype)).getText().toString());
        editor.findViewById(R.id.layout_repeat).performClick();
        // Repeat item 0 and alert item 4 are stored as repeat 1 and alert -60, with date and time
        // unchanged.
        chooseItem(0);
        editor.findViewById(R.id.layout_remalert).performClick();
        chooseItem(4);
        ((EditText) editor.findViewById(R.id.edittext_notesreminder)).setText("bring log");
        editor.findViewById(R.id.button1).performClick();
        assertEquals(editor.getString(R.string.Newreminder_update), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(String.valueOf(id), "Doctor Appointment", date(2), "10", "30", "1", "-60", "bring log"), List.of(rows().get(0)));
    }

    @Test
    public void doneOnAReminderOfTheCalendarListKeepsItsShownDateTimeRepeatAndAlert() {
        db.open();
        // A stored row with repeat 7 and alert -60; the intent passes the same values the calendar
        // list would, under keys k10 to k16.
        int id = (int) db.insertReminder("Doctor Appointment", date(2), 10, 30, 7, -60, "", "1");
        db.close();
        Intent open = new Intent().putExtra("launched_from", "calendar_list").putExtra("k10", "Doctor Appointment")
                .putExtra("rem_id", String.valueOf(id)).putExtra("k11", date(2)).putExtra("k12", "10:30 am")
                .putExtra("k15", -60).putExtra("k16", 7);
        Newreminder editor = Robolectric.buildActivity(Newreminder.class, open).setup().get();
        // Done without edits must write back the shown date, time, repeat and alert unchanged.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.remindersdone));
        assertEquals(List.of(String.valueOf(id), "Doctor Appointment", date(2), "10", "30", "7", "-60", ""), List.of(rows().get(0)));
    }

    /** Vietnamese AM/PM markers are "SA"/"CH": the list's "am"/"pm" times still sort. */
    @Test
    @Config(qualifiers = "vi")
    public void deletingFromTheListOrTheEditorRemovesTheRowAndItsAlarm() {
        save("Doctor Appointment", 2, 0);
        int second = save("Reorder Factor", 4, 7);
        RemainderActivity tab = openTab(new Intent());
        // Two upcoming reminders give two alarms.
        assertEquals(2, alarms().size());

        ListView future = tab.findViewById(R.id.listView2);
        List<Runnable> loads = new ArrayList<>();
        // From here async loads are queued instead of run, so the list can be checked while a
        // reload is in progress.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output goes to a buffer and is always restored in finally, even when an
        // assertion inside fails.
        System.setOut(new PrintStream(printed));
        try {
            // Long-clicking the first, earliest row and confirming deletes it; the first queued
            // task, the list reload, is then run by hand.
            future.getOnItemLongClickListener().onItemLongClick(future, future.getChildAt(0), 0, 0);
            clickOk();
            loads.get(0).run();
            // While the reload runs, the list holds no rows that its adapter no longer has.
            assertEquals(future.getAdapter() == null ? 0 : future.getAdapter().getCount(), future.getCount());
            idle();
            // After the reload, row 0 is the remaining reminder, and tapping it opens its editor.
            future.performItemClick(future.getChildAt(0), 0, 0);
        } finally {
            System.setOut(out);
        }
        // Nothing printed during the delete, reload and tap may name the remaining reminder's
        // type.
        assertFalse(printed.toString().contains("Reorder Factor"));
        // Only the later reminder and its alarm are left.
        assertEquals(1, rows().size());
        assertEquals("Reorder Factor", rows().get(0)[1]);
        assertEquals(1, alarms().size());

        Newreminder editor = Robolectric.buildActivity(Newreminder.class, next(tab)).setup().get();
        // Confirming delete in the editor finishes it and removes the last row and alarm.
        editor.findViewById(R.id.btn_deleterem).performClick();
        clickOk();
        assertTrue(editor.isFinishing());
        assertEquals(0, rows().size());
        assertEquals(0, alarms().size());
    }

    @Test
    public void firedAlarmNotifiesOnceAndItsTapShowsTheAlertAndMovesTheRepeatOn() {
        // A weekly reminder for tomorrow, with the tab opened so its alarm is scheduled.
        int id = save("Doctor Appointment", 1, 7);
        openTab(new Intent());
        ActivityManager activities = app.getSystemService(ActivityManager.class);
        // With no running processes reported, a fired alarm is expected to post a notification.
        shadowOf(activities).setProcesses(new ArrayList<>());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Firing the same alarm twice must still leave a single notification.
        for (int fired = 0; fired < 2; fired++) {
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
            idle();
        }
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Reminder", shadowOf(posted.get(0)).getContentText().toString());
        // The fired alarm's id is kept until the alert is answered, then reset to -1.
        assertEquals(id, AgeTracker.getInstance().getAlarmId());

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(RemainderActivity.class.getName(), tap.getComponent().getClassName());
        // The notification opens the tab, which shows the reminder alert; the search skips
        // progress dialogs and takes the last one still showing.
        RemainderActivity alert = openTab(tap);
        AlertDialog shown = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) shown = (AlertDialog) dialog;
        }
        assertEquals("Remember your Doctor Appointment at " + date(1) + " 10:30 am", shadowOf(shown).getMessage().toString().trim());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.isFinishing());
        // Answering moves the weekly reminder on 7 days, from tomorrow to day 8, stored
        // zero-padded as MM/dd/yyyy.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day(8).getTime()), rows().get(0)[2]);
        assertEquals(-1, AgeTracker.getInstance().getAlarmId());

        ActivityManager.RunningAppProcessInfo inFront = new ActivityManager.RunningAppProcessInfo();
        inFront.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        inFront.pkgList = new String[]{app.getPackageName()};
        // With this package reported in the foreground, the next fire starts the tab directly and
        // posts no new notification.
        shadowOf(activities).setProcesses(List.of(inFront));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(RemainderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmPopupKeepsItsReminderWhenTheScreenIsRecreated() {
        int id = save("Doctor Appointment", 1, 0);
        // A one-time reminder's popup is recreated; afterwards the row is gone, yet the dialog
        // message still names the reminder and its time.
        ActivityController<Alarmpopup> popup = Robolectric.buildActivity(Alarmpopup.class, new Intent().putExtra("AlarmID", id)).setup();
        popup.recreate();
        idle();
        assertEquals(0, rows().size());
        assertEquals(app.getString(R.string.remember_your) + " Doctor Appointment " + app.getString(R.string.appointment_at) + " 10:30",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void supplyBarReadsTheSupplyOnResumeNotOnEveryLayout() {
        ActivityController<RemainderActivity> tabScreen = Robolectric.buildActivity(RemainderActivity.class, new Intent()).setup();
        idle();
        RemainderActivity tab = tabScreen.get();
        saveQuarterOfTheSupplyLeft();
        // A layout pass alone doesn't pick up supply stored after the screen started; only after
        // pause and resume does the bar show.
        tab.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, tab.findViewById(R.id.rl_current_track1).getVisibility());
        tabScreen.pause().resume();
        tab.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_current_track1).getVisibility());
        idle();
    }

    @Test
    public void rebootReArmsTheStoredReminders() {
        int id = save("Doctor Appointment", 2, 0);
        save("Reorder Factor", -2, 0);
        // The boot broadcast re-arms only the future reminder; the past one gets no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, alarms().size());
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(ALARM, fired.getAction());
        assertEquals(id, fired.getIntExtra("AlarmID", -1));
    }
}
