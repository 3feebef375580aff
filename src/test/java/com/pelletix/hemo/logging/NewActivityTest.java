/*
 * Robolectric tests that log activities through the dashboard's activity tile, then reopen stored
 * ones as the history list does to edit or delete them. Each test checks the Activity and
 * PatientAttribute rows, the dashboard's last-activity text and, for a Fit-linked user, the
 * sessions kept in LocalFitStore. fill drives the form's pickers, logNew adds saving, the
 * confirmation dialog and handing RESULT_OK back to the main screen, and openStored switches a
 * stored entry into edit mode. The expected values show that the entered time is the end of the
 * activity and the start lies one duration earlier.
 */
package com.pelletix.hemo.logging;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;

import com.google.android.gms.fitness.data.LocalFitStore;
import com.google.android.gms.fitness.data.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.pelletix.hemo.logging.LoggingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging, editing and deleting an activity. */
@RunWith(RobolectricTestRunner.class)
public class NewActivityTest
{
    /** Fills a new activity form: the time hh:mm, then the day `daysAgo`, the duration and the type (row of the list). */
    static NewActivity fill(Intent intent, int daysAgo, int hh, int mm, int durH, int durM, int type)
    {
        NewActivity form = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        Calendar day = Calendar.getInstance();
        // The day is today minus daysAgo in the local calendar; Calendar.MONTH is zero-based, the
        // same as the date picker takes.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time(form, R.id.rl_add_time, hh, mm);
        date(form, R.id.rl_add_date, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        time(form, R.id.rl_add_duration, durH, durM);
        // A negative type skips the type picker, which the refusal test uses to leave the type
        // empty.
        if (type >= 0)
        {
            pick(form, R.id.rl_activity_type, type);
        }
        return form;
    }

    static NewActivity logNew(ActivityController<NavigationActivity> nav, int daysAgo, int hh, int mm, int durH,
                              int durM, int type, String note) throws InterruptedException
    {
        // The tile must start the form with request code 53, which back then answers.
        Intent intent = tile(nav, R.id.new_activity_layout, 53);
        NewActivity form = fill(intent, daysAgo, hh, mm, durH, durM, type);
        ((EditText) form.findViewById(R.id.edt_add_notes)).setText(note);
        menu(form, R.id.menu_done);
        // Confirms the dialog shown after done, then waits because saving can finish off the main
        // thread.
        button(DialogInterface.BUTTON_NEUTRAL);
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        back(nav, intent, 53);
        return form;
    }

    /** The activity screen as the history list opens a stored activity. */
    static NewActivity openStored(String id)
    {
        Intent intent = new Intent(app(), NewActivity.class).putExtra("isEditable", true).putExtra("_id", id)
                .putExtra("flag", "history");
        NewActivity form = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        // The stored entry opens read-only; the edit menu item makes its rows changeable.
        menu(form, R.id.menu_edit);
        return form;
    }

    static List<String[]> activities()
    {
        // Columns by index: 0 id, 1 name, 2 duration, 3 end minus start, 4 note, 5 entry type, 6
        // attribute name, 7 attribute date, 8 patient, 9 end; ordering by end puts the older entry
        // first.
        return rows("select a._id, a.ActivityName, a.Duration, a.EndTime - a.StartTime, a.AddNote, a.EntryType,"
                + " pa.name, pa.date, pa.patientID, a.EndTime from Activity a, PatientAttribute pa"
                + " where pa._id = a.patientAttributeID order by a.EndTime");
    }

    @Test
    public void logTwoActivitiesEditOneDeleteOneAndTheDashboardFollows() throws InterruptedException
    {
        ActivityController<NavigationActivity> nav = mainScreen();
        // Two days ago ending 09:30, lasting 45 minutes, type row 1 (Running); the next is
        // yesterday ending 18:05, lasting 1:30, type row 0 (Walking).
        logNew(nav, 2, 9, 30, 0, 45, 1, "track");
        logNew(nav, 1, 18, 5, 1, 30, 0, "park");

        List<String[]> rows = activities();
        assertEquals(2, rows.size());
        // 45 minutes is 2,700,000 ms, both as the stored duration and as end minus start.
        assertEquals("Running|2700000|2700000|track|offline|Running|1", String.join("|", rows.get(0)[1], rows.get(0)[2],
                rows.get(0)[3], rows.get(0)[4], rows.get(0)[5], rows.get(0)[6], rows.get(0)[8]));
        assertTrue(rows.get(1)[7].endsWith(" 06:05 PM"));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Long.parseLong(rows.get(1)[9]));
        // 18 * 60 + 5 = 1085 minutes: the stored end falls on the entered time.
        assertEquals(18 * 60 + 5, end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE));
        assertEquals("Walking", ((TextView) home(nav).findViewById(R.id.txt_last_activity_location)).getText().toString());

        // The later entry is changed to type row 2 (Biking), lasting 2:00, three days ago, still
        // ending 18:05.
        NewActivity edit = openStored(rows.get(1)[0]);
        assertEquals("park", ((EditText) edit.findViewById(R.id.edt_add_notes)).getText().toString());
        pick(edit, R.id.rl_activity_type, 2);
        time(edit, R.id.rl_add_duration, 2, 0);
        Calendar moved = Calendar.getInstance();
        moved.add(Calendar.DAY_OF_MONTH, -3);
        date(edit, R.id.rl_add_date, moved.get(Calendar.YEAR), moved.get(Calendar.MONTH), moved.get(Calendar.DAY_OF_MONTH));
        time(edit, R.id.rl_add_time, 18, 5);
        menu(edit, R.id.menu_done);
        assertTrue(edit.isFinishing());
        assertEquals(rows.get(1)[0], shadowOf(edit).getResultIntent().getStringExtra("_id"));

        NewActivity delete = openStored(rows.get(0)[0]);
        menu(delete, R.id.delete_image_button);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(delete.isFinishing());

        rows = activities();
        assertEquals(1, rows.size());
        assertEquals("Biking|7200000|park", String.join("|", rows.get(0)[1], rows.get(0)[2], rows.get(0)[4]));
        end.setTimeInMillis(Long.parseLong(rows.get(0)[9]));
        assertEquals("saved on the new date", moved.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        // A single attribute row means deleting also removed the deleted entry's attribute row and
        // editing added none.
        assertEquals(1, rows("select * from PatientAttribute").size());
        nav.pause().resume();
        idle();
        assertEquals("Biking", ((TextView) home(nav).findViewById(R.id.txt_last_activity_location)).getText().toString());
    }

    @After
    public void tearDown()
    {
        leave();
    }

    /** The Fit sessions of the day `daysAgo`, as "name activity start-end" (minutes of the day). */
    private static String fit(int daysAgo)
    {
        // Local midnight of that day; sessions in the next day minus 1 ms are listed with start
        // and end as minutes after midnight, e.g. ending 07:00 after 1:00 gives 360-420.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        StringBuilder out = new StringBuilder();
        for (Session s : LocalFitStore.get(app()).readSessions(start, start + TimeUnit.DAYS.toMillis(1) - 1, null))
        {
            out.append(s.getName()).append(' ').append(s.getActivity()).append(' ')
                    .append(TimeUnit.MILLISECONDS.toMinutes(s.getStartTime(TimeUnit.MILLISECONDS) - start)).append('-')
                    .append(TimeUnit.MILLISECONDS.toMinutes(s.getEndTime(TimeUnit.MILLISECONDS) - start)).append(';');
        }
        return out.toString();
    }

    @Test
    public void linkedUsersActivityIsWrittenUpdatedAndDeletedInFit() throws InterruptedException
    {
        linkedToFit();
        ActivityController<NavigationActivity> nav = mainScreen();
        allowSignIn(home(nav));
        // Three days ago ending 07:00, one hour, type row 0, so Fit gets a walking session from
        // 360 to 420.
        logNew(nav, 3, 7, 0, 1, 0, 0, "dog");
        assertEquals("HemMobile0 walking 360-420;", fit(3));
        String[] row = activities().get(0);
        assertEquals("Walking|0", row[1] + "|" + rows("select isSynced from Activity").get(0)[0]);

        NewActivity edit = openStored(row[0]);
        // Type row 3 turns the session into swimming over the same minutes; Fit is updated on a
        // worker thread, hence the wait.
        pick(edit, R.id.rl_activity_type, 3);
        menu(edit, R.id.menu_done);
        await(() -> fit(3).equals("HemMobile1 swimming 360-420;"));

        NewActivity delete = openStored(activities().get(0)[0]);
        menu(delete, R.id.delete_image_button);
        button(DialogInterface.BUTTON_POSITIVE);
        await(() -> fit(3).isEmpty());
        assertEquals(0, activities().size());
    }

    @Test
    public void activityWithoutTypeIsRefused()
    {
        // The type is left empty (-1): done must show the activity_validation toast, keep the form
        // open and store nothing.
        NewActivity form = fill(tile(mainScreen(), R.id.new_activity_layout, 53), 1, 8, 0, 0, 20, -1);
        menu(form, R.id.menu_done);
        assertEquals(app().getString(R.string.activity_validation), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(0, activities().size());
    }
}
