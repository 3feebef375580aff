package com.pelletix.hemo.history;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import core.SessionManager;
import database.DatabaseHelper;
import model.ActivityRecord;
import model.ActivitySession;
import model.BleedRecord;
import model.DoseRecord;
import model.InfusionRecord;
import model.PatientProfile;

import static org.robolectric.Shadows.shadowOf;

/** Test records: a signed-in patient and entries stored the way the logging screens store them. */
final class HistoryRecords {

    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private HistoryRecords() {
    }

    static void signIn() {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        patient.setFirstName("Ann");
        patient.setLastName("Lee");
        patient.setEmail("ann@example.org");
        SessionManager.getInstance().setPatient(patient);
    }

    /** Entry date text of day d of 0-based month m in YEAR. */
    static String date(int m, int d) {
        return String.format(Locale.US, "%02d/%02d/%04d 10:30 AM", m + 1, d, YEAR);
    }

    /** Millis of day d of 0-based month m in YEAR, 10:30. */
    static long millis(int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(YEAR, m, d, 10, 30);
        return c.getTimeInMillis();
    }

    static String bleed(Context c, int m, int d, String severity) {
        ActivitySession entry = new ActivitySession("1", "Bleed", date(m, d), "knee hurt", "1", c);
        return new BleedRecord(entry.getId(), "Left Knee_3", "4", severity, "Joint", 0, null, null, c,
                null, null, null).getId();
    }

    /** An infusion of the chosen treatment, with the text typed for "Other" (else ""). */
    static String infusion(Context c, int m, int d, long iu, String treatment, String typed) {
        ActivitySession entry = new ActivitySession("1", "Infusion", date(m, d), "prophylaxis", "1", c);
        InfusionRecord infusion = new InfusionRecord("Left Arm", iu, typed, treatment, 0, "Factor VIII", "A",
                null, null, null);
        DoseRecord dose = new DoseRecord();
        dose.setQuantity(1);
        dose.setUnits((int) iu);
        dose.setLotNumber("LOT1");
        ArrayList<DoseRecord> doses = new ArrayList<>();
        doses.add(dose);
        DatabaseHelper db = new DatabaseHelper(c);
        db.open();
        db.insertInfusion(doses, infusion, entry);
        db.close();
        return infusion.getId();
    }

    /** An activity of the given entry type ("offline": logged in the app) lasting ms, in session sessionName. */
    static String activity(Context c, int m, int d, String entryType, long ms, String sessionName) {
        String entry = new ActivitySession("1", "Activity", date(m, d), "park", "1", c).getId();
        long start = millis(m, d);
        return new ActivityRecord(entry, start, start, start + ms, entryType, String.valueOf(ms), "Walking", "",
                sessionName, c, "Patient", 0).getId();
    }

    /**
     * Runs the report screen as the share dialog starts it, until it opens the preview; returns the
     * preview intent (null when it never came).
     */
    static Intent generate(String fragment, int month, int months) throws InterruptedException {
        return preview(start(fragment, month, YEAR, months));
    }

    /** The report screen as the share dialog starts it. */
    static ReportGeneration start(String fragment, int month, int year, int months) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportGeneration.class)
                .putExtra("Fragment", fragment).putExtra("Month", month).putExtra("Year", year)
                .putExtra("NumberOfMonth", months).putExtra("Infusion", true).putExtra("bleed", true)
                .putExtra("activity", true);
        return Robolectric.buildActivity(ReportGeneration.class, intent).setup().get();
    }

    /** Runs the report screen until it opens the preview; the preview intent, or null. */
    static Intent preview(ReportGeneration screen) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Two months of entries: January 2 prophylaxis infusions and 1 bleed, February 1 infusion of
     * treatment "Other" typed as "Surgery cover" and 1 bleed.
     */
    static void twoMonths(Context c) {
        infusion(c, 0, 5, 1000, "Prophylaxis", "");
        bleed(c, 0, 5, "Moderate");
        infusion(c, 0, 20, 1500, "Prophylaxis", "");
        infusion(c, 1, 10, 2000, "Other", "Surgery cover");
        bleed(c, 1, 12, "Severe");
    }
}
