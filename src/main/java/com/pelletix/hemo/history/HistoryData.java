/*
 * Reads the current patient's history from the app database and shapes it for the history screens:
 * a dated entry list, step totals per day and the month's intensity. Each loader takes the patient
 * id from the session and returns an empty or default result when there is none. Otherwise it
 * opens a new DatabaseHelper and closes it in a finally block. Rows are picked with a LIKE pattern
 * built from the requested month, day and year. Date text is later parsed with the same MM/dd/yyyy
 * hh:mm a layout for sorting and for grouping by day.
 */
package com.pelletix.hemo.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelletix.hemo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import core.SessionManager;
import database.DatabaseHelper;
import model.PatientProfile;

/**
 * Reads the logged entries that the history screens show from the app database: bleeds,
 * infusions and activities of the current patient, plus tracker/Fit steps and the month's
 * activity intensity. Entries are matched on their PatientAttribute date text
 * ("MM/dd/yyyy hh:mm a").
 */
final class HistoryData {

    /**
     * Must match how PatientAttribute.date is stored; datePattern, dayOf, monthOf and toMillis all
     * depend on this layout.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy hh:mm a";

    private HistoryData() {
    }

    /**
     * Entries of a year, a month or a day, oldest first.
     *
     * @param month0 0-based month, or -1 for the whole year
     * @param day    day of the month, or 0 for the whole month
     */
    static ArrayList<HistoryItem> loadEntries(Context context, int month0, int year, int day) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        String patientId = patientId();
        // With no patient in the session the database is never opened.
        if (patientId == null) {
            return items;
        }
        // For example, month0 2, day 0 and a year Y give "03/%/Y%", which matches every entry of
        // that month.
        String pattern = datePattern(month0, year, day);
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        try {
            Cursor c = database.getDatabase().rawQuery("select b._id, pa.date, b.location, b.severity, b.type"
                    + " from PatientAttribute pa, bleed b where pa._id=b.patientAttributeID and pa.patientID=? and pa.date like ?",
                    new String[]{patientId, pattern});
            while (c.moveToNext()) {
                String location = c.getString(2);
                if (TextUtils.isEmpty(location)) {
                    location = context.getString(R.string.history_no_location);
                } else {
                    // Only the text before the first underscore is shown, so "Knee_left" becomes
                    // "Knee".
                    location = location.split("_")[0];
                }
                String severity = c.getString(3) == null ? "" : c.getString(3);
                // The value is the severity mapped to a level by ReportGeneration. The detail
                // joins severity and type with ", " and skips whichever is empty.
                items.add(new HistoryItem(c.getInt(0), HistoryItem.TYPE_BLEED, c.getString(1),
                        context.getString(R.string.history_bleed_title, location),
                        join(severity, c.getString(4)), ReportGeneration.severityToLevel(severity)));
            }
            c.close();

            c = database.getDatabase().rawQuery("select b._id, pa.date, b.totalInfusionIU, b.infusionFactor"
                    + " from PatientAttribute pa, infusion b where pa._id=b.patientAttributeID and pa.patientID=? and pa.date like ?",
                    new String[]{patientId, pattern});
            while (c.moveToNext()) {
                // IU text that is null or cannot be parsed counts as 0 instead of failing the
                // load.
                long iu = parseLong(c.getString(2));
                items.add(new HistoryItem(c.getInt(0), HistoryItem.TYPE_INFUSION, c.getString(1),
                        context.getString(R.string.history_infusion_title, iu),
                        c.getString(3) == null ? "" : c.getString(3), iu));
            }
            c.close();

            // Bound arguments are added in the same order as their ? marks: patient id, pattern,
            // then one per entry type for the IN list. The list always holds "offline", so the IN
            // clause is never empty.
            List<String> entryTypes = activityEntryTypes(context);
            StringBuilder in = new StringBuilder();
            List<String> args = new ArrayList<>();
            args.add(patientId);
            args.add(pattern);
            for (String type : entryTypes) {
                in.append(in.length() == 0 ? "?" : ",?");
                args.add(type);
            }
            c = database.getDatabase().rawQuery("select b._id, pa.date, b.ActivityName, b.Duration"
                    + " from PatientAttribute pa, Activity b where pa._id=b.patientAttributeID and pa.patientID=? and pa.date like ?"
                    + " and b.EntryType in (" + in + ")", args.toArray(new String[0]));
            while (c.moveToNext()) {
                // Duration is read as milliseconds, which is how formatDuration and chartValue
                // treat it.
                long duration = c.getLong(3);
                String name = c.getString(2) == null ? "" : c.getString(2);
                items.add(new HistoryItem(c.getInt(0), HistoryItem.TYPE_ACTIVITY, c.getString(1),
                        context.getString(R.string.history_activity_title, name),
                        formatDuration(duration), duration));
            }
            c.close();
        } finally {
            database.close();
        }
        // Rows from the three tables are merged and then sorted by parsed time. Dates that cannot
        // be read map to 0 and sort first.
        Collections.sort(items, (a, b) -> Long.compare(toMillis(a.getDate()), toMillis(b.getDate())));
        return items;
    }

    /**
     * Steps per day of a month (index 0 = day 1), from the step source the user has connected
     * (Google Fit or the tracker); all zero when neither is connected.
     */
    static long[] loadStepsPerDay(Context context, int month0, int year) {
        // Sized from the calendar so that index day-1 always fits, e.g. 29 slots for February of a
        // leap year.
        long[] steps = new long[daysInMonth(month0, year)];
        String patientId = patientId();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String source;
        // If both connection flags are set, the Google source wins, and only that source's rows
        // are summed.
        if (prefs.getBoolean("isGoogleConnected", false)) {
            source = "steps";
        } else if (prefs.getBoolean("isBriratecConnected", false)) {
            source = "Briratec Steps";
        } else {
            return steps;
        }
        if (patientId == null) {
            return steps;
        }
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        try {
            Cursor c = database.getDatabase().rawQuery("select pa.date, b.Steps from PatientAttribute pa, StepsActivity b"
                    + " where pa._id=b.patientAttributeID and pa.patientID=? and pa.date like ? and b.ActivityName=?",
                    new String[]{patientId, datePattern(month0, year, 0), source});
            while (c.moveToNext()) {
                int day = dayOf(c.getString(0));
                // Days outside the month, and the 0 that dayOf returns for unreadable dates, are
                // skipped instead of indexing out of range.
                if (day >= 1 && day <= steps.length) {
                    // Several rows on the same day add up.
                    steps[day - 1] += c.getLong(1);
                }
            }
            c.close();
        } finally {
            database.close();
        }
        return steps;
    }

    /** The month's overall activity intensity (High/Medium/Low), or "None" when none is stored. */
    static String loadMonthIntensity(Context context, int month0, int year) {
        String intensity = "None";
        String patientId = patientId();
        if (patientId == null) {
            return intensity;
        }
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        try {
            Cursor c = database.getDatabase().rawQuery("select b.ActivityIntensity from PatientAttribute pa, MonthActivityIntensity b"
                    + " where pa._id=b.patientAttributeID and pa.patientID=? and pa.date like ?",
                    new String[]{patientId, datePattern(month0, year, 0)});
            // When several rows match, the last non-empty value read wins, in whatever order the
            // query returns rows.
            while (c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(0))) {
                    intensity = c.getString(0);
                }
            }
            c.close();
        } finally {
            database.close();
        }
        return intensity;
    }

    /** Entry types of the Activity table that the current user sees (same rule as the report). */
    private static List<String> activityEntryTypes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        List<String> types = new ArrayList<>();
        types.add("offline");
        // Caregivers see only offline entries. Otherwise the connected online source is added, and
        // the Google flag is checked first.
        if (!prefs.getBoolean("isCaregiver", false)) {
            if (prefs.getBoolean("isGoogleConnected", false)) {
                types.add("online");
            } else if (prefs.getBoolean("isBriratecConnected", false)) {
                types.add("isBriratec");
            }
        }
        return types;
    }

    private static String patientId() {
        PatientProfile patient = SessionManager.getInstance().getPatient();
        return patient == null ? null : patient.getPatientId();
    }

    private static String datePattern(int month0, int year, int day) {
        // A negative month or a day of 0 or less becomes a "%" wildcard. The trailing "%" covers
        // the time part.
        String month = month0 < 0 ? "%" : String.format(Locale.US, "%02d", month0 + 1);
        String dayText = day <= 0 ? "%" : String.format(Locale.US, "%02d", day);
        return month + "/" + dayText + "/" + String.format(Locale.US, "%04d", year) + "%";
    }

    static int daysInMonth(int month0, int year) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time fields, so only year and month decide the maximum.
        cal.clear();
        cal.set(year, month0, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** 1-based day of the month of a date text, or 0 when it cannot be read. */
    static int dayOf(String date) {
        try {
            // Takes the middle field of the date part, so "03/07/..." gives 7.
            return Integer.parseInt(date.split(" ")[0].split("/")[1]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** 0-based month of a date text, or -1 when it cannot be read. */
    static int monthOf(String date) {
        try {
            // Takes the first field minus one, so "03/07/..." gives 2.
            return Integer.parseInt(date.split(" ")[0].split("/")[0]) - 1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static long toMillis(String date) {
        try {
            // Runs of whitespace collapse to one space before parsing. A new formatter is made on
            // each call because SimpleDateFormat is not thread safe.
            Date parsed = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date.trim().replaceAll("\\s+", " "));
            return parsed == null ? 0 : parsed.getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** Milliseconds as "h hr m min". */
    static String formatDuration(long millis) {
        // For example, 5,400,000 ms gives "1 hr 30 min". Minutes wrap at 60, and anything under a
        // minute is dropped.
        return (millis / 3600000) + " hr " + (millis / 60000 % 60) + " min";
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * For example, ("Mild", "") gives "Mild", ("", "Joint") gives "Joint", and ("Mild", "Joint")
     * gives "Mild, Joint".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return TextUtils.isEmpty(first) ? second : first + ", " + second;
    }
}
