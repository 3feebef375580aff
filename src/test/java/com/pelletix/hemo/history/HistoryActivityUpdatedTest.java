/*
 * Drives the Reports screen under Robolectric through its fragments: the year list, the month
 * summary and entry list, the week and day views, the health view, the drawer's view-type and
 * default-view radio buttons, long-press delete and the share dialogs. Before each test, setUp
 * resets the static view settings in ConnectionState, signs a patient in and stores two months of
 * entries. Tests that need more data (a tracker or Fit flag, heart rates, a Fit session) add it
 * before calling open(). The view helpers read whatever fragment sits in R.id.frame, so each
 * assertion sees the view that the previous clicks reached. Deletions are checked in the list and
 * by counting database rows.
 */
package com.pelletix.hemo.history;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.LocalFitStore;
import com.google.android.gms.fitness.data.Session;
import com.pelletix.hemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import common.ConnectionState;
import database.DatabaseHelper;
import health.ReportHealthFragment;
import j4.ConnectionStatusStore;
import model.ActivitySession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Reports tab: year, month, list, week, day and health views, drawer settings, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityUpdatedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that the drawer test can pause, stop and destroy the screen and then open a new one.
     */
    private ActivityController<HistoryActivityUpdated> controller;
    private HistoryActivityUpdated activity;

    @Before
    public void setUp() {
        // These ConnectionState fields are static and drawerSettingsAreSavedAndApplied changes
        // them, so each test starts again from graph view with infusions selected.
        ConnectionState.viewType = "view_type_graph";
        ConnectionState.defaultView = "infusions_selected";
        HistoryRecords.signIn();
        HistoryRecords.twoMonths(context);
    }

    private void open() {
        // setup() takes the activity through create, start and resume. Draining the main looper
        // afterwards lets posted work, such as fragment transactions, finish before any assertion.
        controller = Robolectric.buildActivity(HistoryActivityUpdated.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Every view helper goes through this lookup, so the helpers follow navigation: after a
        // click they read the newly shown fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private TextView text(int id) {
        return shown().getView().findViewById(id);
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.report_list);
    }

    private String row(int i) {
        Object item = list().getAdapter().getItem(i);
        // Entry lists hold HistoryItem objects, which are compared by title. Year, month and week
        // rows are compared by their toString text.
        return item instanceof HistoryItem ? ((HistoryItem) item).getTitle() : item.toString();
    }

    private void clickRow(int i) {
        ListView l = list();
        // performItemClick needs a row view, so one is built from the adapter. Position and id are
        // both i, because the tests treat them as the same.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        idle();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void deleteRow(int i) {
        ListView l = list();
        // Calls the long-click listener directly, with a null view, and then confirms the dialog
        // it opens.
        l.getOnItemLongClickListener().onItemLongClick(l, null, i, i);
        idle();
        ok();
    }

    private static int count(String table) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        // The table name is joined into the SQL text, so callers pass only fixed table names. The
        // helper opens its own DatabaseHelper and closes the cursor and the database before
        // returning.
        android.database.Cursor c = db.getDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void yearViewCountsEachMonthsEntries() {
        open();
        assertTrue(shown() instanceof ReportYearFragment);
        // twoMonths stores two infusions and one bleed in January, and one infusion and one bleed
        // in February. Row i is the 0-based month i, and no activities are stored, so the active
        // hours are 0.0.
        assertEquals("January: 2 infusions, 1 bleeds, 0.0 active hours", row(0));
        assertEquals("February: 1 infusions, 1 bleeds, 0.0 active hours", row(1));
        // March has no entries, and only the start of its text is checked.
        assertTrue(row(2).startsWith("March: 0 infusions, 0 bleeds"));
    }

    @Test
    public void monthSummaryThenItsEntryList() {
        open();
        // With setUp's graph view type, a month row opens the month summary rather than the entry
        // list.
        clickRow(0);
        assertTrue(shown() instanceof ReportMonthFragment);
        assertEquals("Infusions: 2", text(R.id.label_infusion).getText().toString());
        assertEquals("Bleeds: 1", text(R.id.label_bleed).getText().toString());

        // report_action moves from the summary to the month's entry list.
        text(R.id.report_action).performClick();
        idle();
        assertTrue(shown() instanceof ReportMonthListFragment);
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Bleed: Left Knee", row(0));
        assertEquals("Infusion: 1000 IU", row(1));
        assertEquals("Infusion: 1500 IU", row(2));

        // an infusion opens in the infusion editor
        clickRow(2);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelletix.hemo.logging.EditInfusion", edit.getComponent().getClassName());
        assertEquals(String.valueOf(((HistoryItem) list().getAdapter().getItem(2)).getId()), edit.getStringExtra("_id"));
    }

    @Test
    public void weekThenDayShowTheDaysEntries() {
        open();
        clickRow(0);
        // Week 1 counts the infusion and the bleed, both on January 5.
        assertEquals("Week 1 (1/1 - 1/7): 2 entries", row(0));
        clickRow(0);
        assertTrue(shown() instanceof ReportWeekFragment);
        // The week lists one row per day from 1/1 onwards, so 1/5 is at index 4.
        assertEquals("1/5: 1 infusions, 1 bleeds, 0 hr 0 min activity", row(4));
        clickRow(4);
        assertTrue(shown() instanceof ReportDayFragment);
        assertEquals("January 5, " + HistoryRecords.YEAR, text(R.id.report_title).getText().toString());
        assertEquals(2, list().getAdapter().getCount());
        // no tracker: the day view offers no health details
        assertFalse(activity.findViewById(R.id.history_report).isShown());
    }

    @Test
    public void trackerUserSeesTheDaysHealthDetails() {
        // Turns on the tracker flag in the "prefs" preferences before the screen opens, which the
        // day view needs before it offers health details.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isBriratecConnected", true).commit();
        Calendar day = Calendar.getInstance();
        // clear() drops the time fields, so day is midnight of January 5 in YEAR.
        day.clear();
        day.set(HistoryRecords.YEAR, 0, 5);
        String entry = new ActivitySession("1", "Heart Rate", HistoryRecords.date(0, 5), "", "1", context).getId();
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        // Two heart-rate rows, at 60 × 60000 ms (01:00) and 80 × 60000 ms (01:20) after midnight.
        // The expected summary is therefore a low of 60, a high of 80 and an average of (60 + 80)
        // / 2 = 70, with 0 steps because none are stored.
        for (int bpm : new int[]{60, 80}) {
            ContentValues v = new ContentValues();
            v.put("patientAttributeID", entry);
            v.put("DateFormated", day.getTimeInMillis());
            v.put("ActivityDate", day.getTimeInMillis() + bpm * 60000L);
            v.put("HeartRates", bpm);
            db.getDatabase().insert("heartRatesInMinutes", null, v);
        }
        db.close();
        open();
        // Arguments are day 5, 0-based month 0 and the year.
        activity.showDayReport(5, 0, HistoryRecords.YEAR);
        idle();
        TextView button = activity.findViewById(R.id.history_report);
        assertEquals("Health Details", button.getText().toString());

        button.performClick();
        idle();
        assertTrue(shown() instanceof ReportHealthFragment);
        assertEquals("Heart rate 60 - 80 bpm (average 70). Steps: 0", text(R.id.health_summary).getText().toString());
    }

    @Test
    public void drawerSettingsAreSavedAndApplied() {
        open();
        activity.findViewById(R.id.rb_list).performClick();
        activity.findViewById(R.id.rb_bleeds).performClick();
        idle();
        // The radio choices must be written through ConnectionStatusStore, not only to the static
        // fields.
        assertEquals("view_type_list", ConnectionStatusStore.getViewType(context));
        assertEquals("bleeds_selected", ConnectionStatusStore.getDefaultView(context));
        // list view: a month opens its entries instead of its summary
        clickRow(1);
        assertTrue(shown() instanceof ReportMonthListFragment);
        assertEquals("Bleed: Left Knee", row(1));

        controller.pause().stop().destroy();
        // Setting the static back to graph means that the checks below pass only if reopening
        // restores the saved list view.
        ConnectionState.viewType = "view_type_graph";
        open();
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_list)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_bleeds)).isChecked());
        assertEquals("view_type_list", ConnectionState.viewType);
    }

    @Test
    public void deleteFromTheListRemovesTheEntry() {
        open();
        // Opens January's entry list directly, without clicking through the year and month views.
        activity.returnToMonthList(0, HistoryRecords.YEAR);
        idle();
        // Row 0 is January's bleed, so the bleed table drops from 2 to 1 and the list from 3 to 2.
        deleteRow(0);
        assertEquals(1, count("bleed"));
        assertEquals(2, list().getAdapter().getCount());
        // The list is now [1000 IU, 1500 IU], so this removes the 1500 IU infusion. Each infusion
        // has one dose, so both tables drop from 3 to 2.
        deleteRow(1);
        assertEquals(2, count("infusion"));
        assertEquals(2, count("dose"));
        assertEquals("Infusion: 1000 IU", row(0));
    }

    @Test
    public void deletingAFitUsersActivityRemovesItsFitSession() throws InterruptedException {
        // The Fit connection flag and the saved sign-in below are both set before the screen
        // opens.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isGoogleConnected", true).commit();
        long start = HistoryRecords.millis(0, 7);
        // An "online" activity of one hour at 10:30 on January 7, in session "walk-1". The Fit
        // session inserted below uses the same name, identifier and time span.
        HistoryRecords.activity(context, 0, 7, "online", 3600000, "walk-1");
        // what a completed Google sign-in with Fit access leaves behind (play-services-auth's own store)
        java.util.Set<Scope> fit = Collections.singleton(new Scope("https://www.googleapis.com/auth/fitness.activity.write"));
        // Saves an account that holds the Fit write scope in play-services-auth's storage, as a
        // finished sign-in would.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.zaa("7", null, "ann@example.org",
                "Ann", "Ann", "Lee", null, Long.MAX_VALUE / 2000, "7", fit), GoogleSignInOptions.DEFAULT_SIGN_IN);
        LocalFitStore.get(context).insertSession(new Session.Builder().setName("walk-1").setIdentifier("walk-1")
                .setActivity("walking").setStartTime(start, TimeUnit.MILLISECONDS)
                .setEndTime(start + 3600000, TimeUnit.MILLISECONDS).build(), Collections.emptyList());
        open();
        activity.returnToMonthList(0, HistoryRecords.YEAR);
        idle();
        assertEquals("Activity: Walking", row(2));

        deleteRow(2);
        assertEquals(0, count("Activity"));
        // Waits at most 100 rounds of a 20 ms sleep plus a looper drain for the Fit session to
        // disappear, because the removal may finish after the click returns.
        for (int i = 0; i < 100 && !LocalFitStore.get(context).readSessions(0, Long.MAX_VALUE, null).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(LocalFitStore.get(context).readSessions(0, Long.MAX_VALUE, null).isEmpty());
    }

    @Test
    public void shareFromTheYearViewAsksForTheMonthsAndSections() {
        open();
        // The first dialog after the share button is accepted with its default choice; the two
        // date pickers follow.
        activity.findViewById(R.id.history_report).performClick();
        idle();
        ok();
        Calendar from = Calendar.getInstance();
        // from is the 1st of the month two months back, and to is one month after it. For example,
        // in May, from is March 1 and to is April 1.
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.add(Calendar.MONTH, -2);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        for (Calendar c : new Calendar[]{from, to}) {
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
            ok();
        }
        AlertDialog sections = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the sections list is the Activity section; clicking it unticks it.
        sections.getListView().performItemClick(null, 2, 2); // untick Activity
        ok();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportGeneration.class.getName(), next.getComponent().getClassName());
        assertEquals("report_year_fragment", next.getStringExtra("Fragment"));
        // The report ends at the to month. NumberOfMonth counts both ends of the range: March to
        // April gives 2.
        assertEquals(to.get(Calendar.MONTH), next.getIntExtra("Month", -1));
        assertEquals(to.get(Calendar.YEAR), next.getIntExtra("Year", -1));
        assertEquals(2, next.getIntExtra("NumberOfMonth", -1));
        assertTrue(next.getBooleanExtra("Infusion", false));
        assertTrue(next.getBooleanExtra("bleed", false));
        assertFalse(next.getBooleanExtra("activity", true));
    }

    @Test
    public void shareFromAMonthViewCoversThatMonth() {
        open();
        // Opens February's summary, so sharing covers only that month.
        clickRow(1);
        activity.findViewById(R.id.history_report).performClick();
        idle();
        // Both dialogs are accepted with their defaults. Month 1 is February (0-based) and
        // NumberOfMonth is 1.
        ok();
        ok();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("report_month_fragment", next.getStringExtra("Fragment"));
        assertEquals(1, next.getIntExtra("Month", -1));
        assertEquals(HistoryRecords.YEAR, next.getIntExtra("Year", -1));
        assertEquals(1, next.getIntExtra("NumberOfMonth", -1));
    }
}
