/*
 * Robolectric test of choosing reminder dates on the month calendar under the Vietnamese locale.
 * It collects the visible day cells and works out from the system calendar where today and the
 * last shown date sit. It then taps a past day, today, tomorrow and the last cell, and taps
 * tomorrow again to unselect it. Done must start the review list with one reminder for each kept
 * date, each carrying the chosen type and the patient id. shownCells and tap use views alone, so
 * they work whatever widget builds the grid.
 */
package com.pelletix.hemo.reminder;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelletix.hemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import core.SessionManager;
import model.PatientProfile;
import model.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing reminder dates on the month calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /** The date cells of the month shown on screen, in grid order (weeks start on Sunday). */
    private static void shownCells(View view, List<TextView> cells) {
        // A cell is a TextView whose text is one or two digits and that is on screen; the walk is
        // depth-first, so cells come in child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d{1,2}")
                && view.getGlobalVisibleRect(new Rect())) {
            cells.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownCells(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    private static void tap(View cell) {
        // A cell inside an AdapterView gets an item click at its adapter position, first visible
        // position plus child index; any other cell gets a plain click.
        if (cell.getParent() instanceof AdapterView) {
            AdapterView<?> grid = (AdapterView<?>) cell.getParent();
            grid.performItemClick(cell, grid.getFirstVisiblePosition() + grid.indexOfChild(cell), 0);
        } else {
            cell.performClick();
        }
        // Idle so click handlers and their toasts finish before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Vietnamese day names hold a space ("Th 2") and its AM/PM markers are "SA"/"CH". */
    @Test
    @Config(qualifiers = "vi")
    public void twoPickedDatesBecomeRemindersOfTheChosenType() {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        SessionManager.getInstance().setPatient(patient);
        Intent start = new Intent().putExtra("k10", "Doctor Appointment");
        CalendarActivity screen = Robolectric.buildActivity(CalendarActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<TextView> cells = new ArrayList<>();
        shownCells(screen.findViewById(R.id.ll_calendar_view), cells);
        Calendar lastShown = Calendar.getInstance();
        // today is the zero-based day of month; leadingDays counts grid cells before the 1st, e.g.
        // a month starting on Wednesday gives 4 − 1 = 3, so the 10th (today 9) sits at index 12.
        int today = lastShown.get(Calendar.DAY_OF_MONTH) - 1;
        lastShown.set(Calendar.DAY_OF_MONTH, 1);
        int leadingDays = lastShown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int todayIndex = leadingDays + today;
        // Moves from the 1st to the date of the last cell: with 35 cells and 3 leading it adds 31
        // days, landing in the next month when this month is shorter.
        lastShown.add(Calendar.DATE, cells.size() - 1 - leadingDays);
        // The grid must be whole weeks, and today and tomorrow must both come before the last cell
        // so the three taps hit distinct cells.
        assertTrue(cells.size() >= 28 && cells.size() % 7 == 0 && todayIndex + 1 < cells.size() - 1);

        // A past day exists only when some cell comes before today; tapping it is refused with the
        // future-dates toast.
        if (todayIndex > 0) {
            tap(cells.get(0));
            assertEquals(screen.getString(R.string.cal_select_future_dates_message), ShadowToast.getTextOfLatestToast());
        }
        // The second tap on tomorrow unselects it, leaving today and the last shown date chosen.
        tap(cells.get(todayIndex));
        tap(cells.get(todayIndex + 1));
        tap(cells.get(cells.size() - 1));
        tap(cells.get(todayIndex + 1));
        // Selected cells carry the tag "1"; an unselected cell has none.
        assertEquals("1", cells.get(todayIndex).getTag());
        assertEquals(null, cells.get(todayIndex + 1).getTag());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReminderListActivity.class.getName(), next.getComponent().getClassName());
        List<String> dates = new ArrayList<>();
        for (Reminder reminder : (ArrayList<Reminder>) next.getSerializableExtra("dates_list")) {
            assertEquals("Doctor Appointment", reminder.getReminderType());
            assertEquals("1", reminder.getPatientId());
            dates.add(reminder.getDate());
        }
        // Both lists are sorted as M/d/yyyy strings, so the order of the extra list doesn't affect
        // the result.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        Collections.sort(dates);
        List<String> expected = new ArrayList<>(List.of(format.format(new Date()), format.format(lastShown.getTime())));
        Collections.sort(expected);
        assertEquals(expected, dates);
    }
}
