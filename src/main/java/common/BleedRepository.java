/*
 * Static lookups of single logged records by id. Each one opens its own DatabaseHelper, runs one
 * query and closes it before returning, so no connection is shared or kept between calls. The
 * result is held in a local so it can be returned after the close. getInfusion and
 * getActivitySession are second names for findInfusion and getSession, and isNetworkAvailable only
 * forwards to SessionManager.
 */
package common;

import android.content.Context;

import java.util.ArrayList;

import core.SessionManager;
import database.DatabaseHelper;
import model.ActivityRecord;
import model.ActivitySession;
import model.BleedRecord;
import model.DoseRecord;
import model.InfusionRecord;

/** Reads single logged records (bleeds, infusions with doses, activities, entries) from the database. */
public class BleedRepository {

    public static BleedRecord findBleed(String id, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        // The helper must be opened before the query and is closed right after the one read, so
        // every call pays a full open and close. A caller fetching several records opens the
        // database once per record.
        db.open();
        BleedRecord bleed = db.getBleed(id);
        db.close();
        return bleed;
    }

    public static InfusionRecord findInfusion(String id, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        InfusionRecord infusion = db.getInfusion(id);
        db.close();
        return infusion;
    }

    public static InfusionRecord getInfusion(String id, Context context) {
        return findInfusion(id, context);
    }

    /**
     * Reads through getActivityRecord, a different helper method from getSession below, which
     * returns an ActivitySession instead.
     */
    public static ActivityRecord findActivity(String id, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        ActivityRecord activity = db.getActivityRecord(id);
        db.close();
        return activity;
    }

    /** The doses of the infusion (empty when it has none). */
    public static ArrayList<DoseRecord> getDoses(String infusionId, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        ArrayList<DoseRecord> doses = db.getDoses(infusionId);
        db.close();
        return doses;
    }

    /** The PatientAttribute entry of id, or null. */
    public static ActivitySession getSession(String id, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        ActivitySession session = db.getSession(id);
        db.close();
        return session;
    }

    public static ActivitySession getActivitySession(String id, Context context) {
        return getSession(id, context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return SessionManager.isNetworkAvailable(context);
    }
}
