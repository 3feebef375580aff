/*
 * Wraps one SQLCipher database file, hemo.db, whose tables are all declared in SCHEMA. onCreate
 * builds them, and onUpgrade adds any declared column an older file lacks, so changing a table
 * means editing SCHEMA. Every data method reaches the database through db(), which opens it on
 * first use; a caller that never called open() still gets results but should call close()
 * afterwards. Entries live in PatientAttribute. Bleed, infusion, activity, steps, intensity,
 * heart-rate and minute-steps rows point to them through patientAttributeID, and the child-row
 * deletes remove the linked entry as well. Doses hang off infusions through infusionID instead.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import core.SessionManager;
import model.ActivityRecord;
import model.ActivitySession;
import model.BleedRecord;
import model.CaregiverProfile;
import model.Contact;
import model.DoseRecord;
import model.FactorData;
import model.InfusionRecord;
import model.PatientProfile;
import model.StepsActivity;

/**
 * The app's database: patients, caregiver, entries (PatientAttribute) with their bleeds, infusions, doses,
 * activities, steps and intensities, factor supply, reminders, medical contacts, passcode and app state.
 * The constructor only stores the Context; the database is opened by open() or lazily by any data method.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "hemo.db";
    /**
     * SQLiteOpenHelper calls onUpgrade once on an existing file whose stored version is lower.
     * Columns added to SCHEMA without raising this number reach only new installs (through
     * onCreate), unless upgradeTables() is called directly.
     */
    private static final int DATABASE_VERSION = 1;
    /** No passphrase is set for the database (SQLCipher treats an empty one as "not encrypted"). */
    private static final String PASSPHRASE = "";

    static final String TABLE_PATIENT = "Patient";
    static final String TABLE_CAREGIVER = "Caregiver";
    /**
     * The entries table that every child table's patientAttributeID refers to. ActivitySession
     * objects are stored here.
     */
    static final String TABLE_SESSION = "PatientAttribute";
    static final String TABLE_BLEED = "bleed";
    static final String TABLE_INFUSION = "infusion";
    static final String TABLE_DOSE = "dose";
    static final String TABLE_ACTIVITY = "Activity";
    static final String TABLE_STEPS = "StepsActivity";
    static final String TABLE_DAY_INTENSITY = "DayActivityIntensity";
    static final String TABLE_MONTH_INTENSITY = "MonthActivityIntensity";
    static final String TABLE_HEART_RATES = "heartRatesInMinutes";
    static final String TABLE_STEPS_MINUTES = "stepsInMinutes";
    static final String TABLE_FACTOR_SUPPLY = "FactorSupply";
    static final String TABLE_REMINDER = "Reminder";
    static final String TABLE_CONTACT = "MedicalContact";
    static final String TABLE_PASSCODE = "Passcode";
    static final String TABLE_APP_STATE = "AppState";

    /** Every table with its columns, in column order (the order that "select *" returns). */
    private static final Map<String, String[]> SCHEMA = new LinkedHashMap<>();

    static {
        // photo holds the bytes of PatientProfile.getPhoto(), and optIn holds 1 or 0 as written by
        // patientValues and updateOptIn.
        SCHEMA.put(TABLE_PATIENT, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "firstName TEXT",
                "lastName TEXT", "email TEXT", "dateOfBirth TEXT", "gender TEXT", "height TEXT", "weight TEXT",
                "hemoType TEXT", "factorType TEXT", "factorId TEXT", "photo BLOB", "optIn INTEGER DEFAULT 0",
                "role TEXT"});
        SCHEMA.put(TABLE_CAREGIVER, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "firstName TEXT",
                "lastName TEXT", "email TEXT"});
        // Exactly six columns, _id first: the report reads column 6 of "PatientAttribute pa, infusion b"
        // as the infusion's _id. Child tables use no column named date or notes, so those names in a
        // joined row are this table's.
        SCHEMA.put(TABLE_SESSION, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "patientID INTEGER",
                "name TEXT", "date TEXT", "notes TEXT", "status TEXT"});
        // timestamp is an INTEGER column that getBleed reads with number(), so a NULL timestamp
        // comes back as 0.
        SCHEMA.put(TABLE_BLEED, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "timestamp INTEGER", "location TEXT", "painScale TEXT",
                "severity TEXT", "type TEXT", "image TEXT", "thumbnail TEXT", "primaryDetailedSite TEXT",
                "primarySite TEXT", "secondarySite TEXT"});
        // The only link to PatientAttribute is patientAttributeID. Doses point here through
        // infusionID.
        SCHEMA.put(TABLE_INFUSION, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "timestamp INTEGER", "injectionLocation TEXT",
                "totalInfusionIU INTEGER", "treatment TEXT", "treatmentCustomString TEXT", "infusionFactor TEXT",
                "hemoType TEXT", "bodyPosition TEXT", "bodyType TEXT", "coOrdinates TEXT"});
        // Doses link to an infusion, not to an entry. isChildTable therefore leaves dose out, and
        // deleteInfusion removes doses by itself.
        SCHEMA.put(TABLE_DOSE, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "infusionID INTEGER",
                "numberOfIdenticalDoses INTEGER", "unit INTEGER", "lotNumber TEXT", "expirationDate TEXT",
                "drugName TEXT", "imagePath TEXT"});
        // isSynced defaults to 0, so an activity inserted without it set counts as not synced.
        // EntryType selects rows for deleteActivitiesByType.
        SCHEMA.put(TABLE_ACTIVITY, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "ActivityDate INTEGER", "StartTime INTEGER", "EndTime INTEGER",
                "SessionName TEXT", "ActivityName TEXT", "AddNote TEXT", "Duration INTEGER", "EntryType TEXT",
                "UserType TEXT", "isSynced INTEGER DEFAULT 0"});
        // Steps is an INTEGER count per row.
        SCHEMA.put(TABLE_STEPS, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "ActivityDate INTEGER", "StartTime INTEGER", "EndTime INTEGER",
                "Steps INTEGER", "ActivityName TEXT"});
        // One column array serves both intensity tables, so they stay identical. Duration is TEXT
        // here, unlike the INTEGER Duration of Activity.
        String[] intensityColumns = {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "patientAttributeID INTEGER",
                "ActivityDate INTEGER", "StartTime INTEGER", "EndTime INTEGER", "Duration TEXT",
                "ActivityName TEXT", "AddNote TEXT", "ActivityIntensity TEXT", "UserType TEXT"};
        SCHEMA.put(TABLE_DAY_INTENSITY, intensityColumns);
        SCHEMA.put(TABLE_MONTH_INTENSITY, intensityColumns);
        // The minute tables have the same layout; only the last value column differs (HeartRates
        // or StepsInMinutes).
        SCHEMA.put(TABLE_HEART_RATES, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "DateFormated INTEGER", "ActivityDate INTEGER", "HeartRates INTEGER"});
        SCHEMA.put(TABLE_STEPS_MINUTES, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT",
                "patientAttributeID INTEGER", "DateFormated INTEGER", "ActivityDate INTEGER",
                "StepsInMinutes INTEGER"});
        // One supply row per patient, keyed by patientId and with no _id, so upsertSupply finds it
        // by patientId. isOKClicked stays -1 until setSupplyAlertAcknowledged writes 1, and
        // saveFactorData puts it back to -1.
        SCHEMA.put(TABLE_FACTOR_SUPPLY, new String[]{"patientId INTEGER PRIMARY KEY", "factorId TEXT",
                "factorName TEXT", "lotNumber TEXT", "expDate TEXT", "totalSupply INTEGER",
                "amountLeft INTEGER DEFAULT 0", "orderReminder TEXT", "isSupplyMonitoring INTEGER DEFAULT -1",
                "isOKClicked INTEGER DEFAULT -1"});
        // Column 7 is read by the reminder list as the text shown in the notes field of the editor.
        SCHEMA.put(TABLE_REMINDER, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "remind_type TEXT",
                "Date TEXT", "hour INTEGER", "minutes INTEGER", "Repeat INTEGER", "Alert INTEGER", "notes TEXT",
                "userId INTEGER", "isPendingAlarm TEXT DEFAULT 'true'"});
        // No key or constraint is declared, so the same _id can be stored twice. getContacts
        // relies on SQLite's implicit rowid for the adding order.
        SCHEMA.put(TABLE_CONTACT, new String[]{"_id TEXT", "name TEXT", "phone TEXT"});
        // The passcode is a single text column. savePasscode keeps one row.
        SCHEMA.put(TABLE_PASSCODE, new String[]{"_id INTEGER PRIMARY KEY AUTOINCREMENT", "passcodedb TEXT"});
        // key is the primary key, so replace() on the same key overwrites the one syncState row.
        SCHEMA.put(TABLE_APP_STATE, new String[]{"key TEXT PRIMARY KEY", "value TEXT"});
    }

    /**
     * Kept as given; open() prefers its application context.
     */
    private final Context context;
    /**
     * Created on the first open() and kept after close(), so reopening reuses the same helper.
     */
    private SQLiteOpenHelper openHelper;
    /**
     * Null while closed. close() resets it, and open() checks it to decide whether to reopen.
     */
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Opens the database; does nothing when it is already open. */
    public void open() {
        // Repeated open() calls are cheap, which is why db() can call it before every statement.
        if (database != null && database.isOpen()) {
            return;
        }
        if (openHelper == null) {
            // The application context lets the helper outlive an Activity passed in as context.
            // The given context is the fallback when there is none.
            openHelper = new SQLiteOpenHelper(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, DATABASE_NAME, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // createTables and upgradeTables take the database handed in here, because the
                    // database field is not yet set while getWritableDatabase runs.
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    upgradeTables(db);
                }
            };
        }
        // getWritableDatabase runs onCreate for a new file or onUpgrade for an older version
        // before returning.
        database = openHelper.getWritableDatabase(PASSPHRASE);
    }

    public void openDb() {
        open();
    }

    public void openDatabase() {
        open();
    }

    /** Closes the database; does nothing when it is not open. It can be opened again. */
    public void close() {
        if (openHelper != null) {
            // Closing the helper closes the database it handed out. Cursors from rawQuery must not
            // be used after this.
            openHelper.close();
        }
        database = null;
    }

    public void closeDb() {
        close();
    }

    public void closeDatabase() {
        close();
    }

    /** The open database (opened if needed). */
    public SQLiteDatabase getDatabase() {
        // Opens on demand, so callers may skip open(). They then hold an open database until
        // close().
        open();
        return database;
    }

    private SQLiteDatabase db() {
        // Every data method uses this, so any one of them may open the database.
        return getDatabase();
    }

    // ---------------------------------------------------------------- schema

    /** Creates every table that does not exist yet. */
    public void createTables() {
        createTables(db());
    }

    public void initTables() {
        createTables();
    }

    /**
     * Static so that onCreate and onUpgrade can call it with their own db. IF NOT EXISTS makes it
     * safe to repeat. For AppState, it runs "CREATE TABLE IF NOT EXISTS AppState (key TEXT PRIMARY
     * KEY, value TEXT)".
     */
    private static void createTables(SQLiteDatabase db) {
        for (Map.Entry<String, String[]> table : SCHEMA.entrySet()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + String.join(", ", table.getValue())
                    + ")");
        }
    }

    /** Adds the columns that a database written by an older version lacks. */
    public void upgradeTables() {
        upgradeTables(db());
    }

    private static void upgradeTables(SQLiteDatabase db) {
        // Runs first so that tables new to SCHEMA exist before their columns are compared; such
        // tables then have no missing columns.
        createTables(db);
        for (Map.Entry<String, String[]> table : SCHEMA.entrySet()) {
            List<String> existing = new ArrayList<>();
            // table_info returns one row per existing column. Names are lowercased because SQLite
            // matches column names without regard to case.
            Cursor info = db.rawQuery("PRAGMA table_info(" + table.getKey() + ")", null);
            try {
                int nameIndex = info.getColumnIndex("name");
                while (info.moveToNext()) {
                    existing.add(info.getString(nameIndex).toLowerCase());
                }
            } finally {
                info.close();
            }
            for (String column : table.getValue()) {
                // The name is the text before the first space, so "optIn INTEGER DEFAULT 0" gives
                // "optIn". SQLite cannot ADD COLUMN a PRIMARY KEY, so such columns are skipped.
                // Other columns are added with their full declaration, so a DEFAULT fills rows
                // that already exist.
                String name = column.substring(0, column.indexOf(' '));
                if (!existing.contains(name.toLowerCase()) && !column.contains("PRIMARY KEY")) {
                    db.execSQL("ALTER TABLE " + table.getKey() + " ADD COLUMN " + column);
                }
            }
        }
    }

    /** Writes the default app state (sync state "offline") where none is stored yet. */
    public void seedDefaults() {
        // Any stored syncState, whatever its value, counts as seeded, so an existing "online" is
        // not overwritten by "offline".
        Cursor c = db().rawQuery("SELECT value FROM " + TABLE_APP_STATE + " WHERE key = ?",
                new String[]{"syncState"});
        try {
            if (c.moveToFirst()) {
                return;
            }
        } finally {
            c.close();
        }
        setSyncState("offline");
    }

    /** Removes every stored row (profiles, entries, supply, reminders, contacts, passcode, state). */
    public void resetDatabase() {
        SQLiteDatabase db = db();
        // In one transaction, either every table is emptied or, if a DELETE throws, none is.
        db.beginTransaction();
        try {
            for (String table : SCHEMA.keySet()) {
                db.execSQL("DELETE FROM " + table);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the commit, because the DELETE also removed AppState's syncState row, which
        // this writes back as "offline".
        seedDefaults();
    }

    /** Empties one table; "steps" names the steps table, whose entries go with it. */
    public void clearTable(String table) {
        // "steps" is an alias for StepsActivity. Other names are matched against SCHEMA without
        // regard to case, and an unknown name returns with nothing deleted, so only a SCHEMA table
        // name reaches the DELETE.
        if ("steps".equalsIgnoreCase(table)) {
            table = TABLE_STEPS;
        }
        String known = null;
        for (String name : SCHEMA.keySet()) {
            if (name.equalsIgnoreCase(table)) {
                known = name;
            }
        }
        if (known == null) {
            return;
        }
        // Entries must go first: their subquery reads patientAttributeID from the child rows,
        // which the DELETE below removes.
        if (isChildTable(known)) {
            deleteSessionsOf(known, null, null);
        }
        db().execSQL("DELETE FROM " + known);
    }

    /**
     * These are the tables that have a patientAttributeID column. dose and the non-entry tables
     * are not included.
     */
    private static boolean isChildTable(String table) {
        return TABLE_BLEED.equals(table) || TABLE_INFUSION.equals(table) || TABLE_ACTIVITY.equals(table)
                || TABLE_STEPS.equals(table) || TABLE_DAY_INTENSITY.equals(table)
                || TABLE_MONTH_INTENSITY.equals(table) || TABLE_HEART_RATES.equals(table)
                || TABLE_STEPS_MINUTES.equals(table);
    }

    /** Deletes the PatientAttribute entries that rows of a child table (all, or those matching where) point to. */
    private void deleteSessionsOf(String childTable, String where, String[] args) {
        // For deleteActivitiesByType("online"), this runs "DELETE FROM PatientAttribute WHERE _id
        // IN (SELECT patientAttributeID FROM Activity WHERE EntryType = ?)" with "online" bound.
        // With no where clause, all entries that the child table points to are removed.
        db().execSQL("DELETE FROM " + TABLE_SESSION + " WHERE _id IN (SELECT patientAttributeID FROM " + childTable
                + (where != null ? " WHERE " + where : "") + ")", args != null ? args : new Object[0]);
    }

    // ---------------------------------------------------------------- plain SQL of the callers

    public Cursor rawQuery(String sql) {
        // The caller owns the returned Cursor and must close it. It is usable only while this
        // helper's database is open.
        return db().rawQuery(sql, null);
    }

    public Cursor query(String sql) {
        return rawQuery(sql);
    }

    public Cursor select(String sql) {
        return rawQuery(sql);
    }

    public Cursor executeQuery(String sql) {
        return rawQuery(sql);
    }

    public void execSQL(String sql) {
        // For statements that return no rows; use rawQuery for SELECT.
        db().execSQL(sql);
    }

    public void execute(String sql) {
        execSQL(sql);
    }

    // ---------------------------------------------------------------- helpers

    private static ContentValues rowToValues(Cursor c) {
        ContentValues values = new ContentValues();
        // Copies every column of the cursor's current row into values under its column name.
        android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        return values;
    }

    /** The first row of the query as ContentValues, or empty ContentValues when there is none. */
    private ContentValues firstRow(String sql, String[] args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            // Returning empty ContentValues instead of null lets callers call get or getAsLong
            // directly; a missing key then gives null.
            return c.moveToFirst() ? rowToValues(c) : new ContentValues();
        } finally {
            c.close();
        }
    }

    private static String string(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // A column absent from the query (index -1) and a NULL value both give null.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static long number(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Absent and NULL both give 0, so callers cannot tell a stored 0 from a missing value.
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    /**
     * Only text of a positive long counts as a row id. "7" and " 7 " pass, while "0", "-1", "abc"
     * and null fail, which sends save methods to insert a new row instead of replace.
     */
    private static boolean isRowId(String id) {
        if (id == null) {
            return false;
        }
        try {
            return Long.parseLong(id.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String arg(Object value) {
        // Bind arguments are passed as strings. Null becomes the empty string, and other values
        // use their String.valueOf text, so 42 becomes "42".
        return value == null ? "" : String.valueOf(value);
    }

    private String currentPatientId() {
        PatientProfile patient = SessionManager.getInstance().getPatient();
        // Null when the session has no patient loaded. Both upsertSupply and saveFactorData then
        // write nothing.
        return patient != null ? patient.getId() : null;
    }

    // ---------------------------------------------------------------- patients and caregiver

    private static ContentValues patientValues(PatientProfile patient) {
        // _id is not included; savePatient adds it when the profile has a row id.
        ContentValues values = new ContentValues();
        values.put("firstName", patient.getFirstName());
        values.put("lastName", patient.getLastName());
        values.put("email", patient.getEmail());
        values.put("dateOfBirth", patient.getDateOfBirth());
        values.put("gender", patient.getGender());
        values.put("height", patient.getHeight());
        values.put("weight", patient.getWeight());
        values.put("hemoType", patient.getHemoType());
        values.put("factorType", patient.getFactorType());
        values.put("factorId", patient.getFactorId());
        values.put("photo", patient.getPhoto());
        values.put("optIn", patient.isOptIn() ? 1 : 0);
        values.put("role", patient.getRole());
        return values;
    }

    /**
     * Stores the patient: under its id when it has one (replacing that row), else as a new row whose id is
     * then set on the profile. Returns the id.
     */
    public String savePatient(PatientProfile patient) {
        ContentValues values = patientValues(patient);
        // replace() is INSERT OR REPLACE, so the row with this _id is deleted and written anew,
        // with every column rewritten. For example, id "7" replaces row 7, or creates it if it is
        // missing.
        if (isRowId(patient.getId())) {
            values.put("_id", Long.parseLong(patient.getId().trim()));
            db().replace(TABLE_PATIENT, null, values);
        } else {
            // insertOrThrow throws on failure instead of returning -1. The profile then gets the
            // new AUTOINCREMENT id, such as "8".
            long id = db().insertOrThrow(TABLE_PATIENT, null, values);
            patient.setId(String.valueOf(id));
        }
        return patient.getId();
    }

    /** Writes the edited profile to the row of patientId (the row is created if missing). */
    public void updatePatient(PatientProfile patient, String patientId) {
        ContentValues values = patientValues(patient);
        // Zero rows updated means there was no such row, or patientId is null or not numeric.
        int rows = db().update(TABLE_PATIENT, values, "_id = ?", new String[]{arg(patientId)});
        if (rows == 0) {
            // A valid id is copied onto the profile so savePatient creates the row under that id.
            // Otherwise savePatient assigns a new id and sets it on the profile.
            if (isRowId(patientId)) {
                patient.setId(patientId.trim());
            }
            savePatient(patient);
        }
    }

    /** Reads the patient row of id into the profile; false when there is no such row. */
    public boolean readPatient(String id, PatientProfile patient) {
        // The id is bound as text. Because _id has INTEGER affinity, SQLite converts "7" to 7
        // before comparing, so text ids still match.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_PATIENT + " WHERE _id = ?", new String[]{arg(id)});
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            fillPatient(c, patient);
            return true;
        } finally {
            c.close();
        }
    }

    private static void fillPatient(Cursor c, PatientProfile patient) {
        patient.setId(string(c, "_id"));
        patient.setFirstName(string(c, "firstName"));
        patient.setLastName(string(c, "lastName"));
        patient.setEmail(string(c, "email"));
        patient.setDateOfBirth(string(c, "dateOfBirth"));
        patient.setGender(string(c, "gender"));
        patient.setHeight(string(c, "height"));
        patient.setWeight(string(c, "weight"));
        patient.setHemoType(string(c, "hemoType"));
        patient.setFactorType(string(c, "factorType"));
        patient.setFactorId(string(c, "factorId"));
        // photo is read without the string/number guards, so every query passed to fillPatient
        // must include that column. Both SELECT * queries here do.
        int photo = c.getColumnIndex("photo");
        patient.setPhoto(c.isNull(photo) ? null : c.getBlob(photo));
        // Only a stored 1 means opted in; 0 or NULL both read as false.
        patient.setOptIn(number(c, "optIn") == 1);
        patient.setRole(string(c, "role"));
    }

    /** Every stored patient, in id order. */
    public List<PatientProfile> getPatients() {
        List<PatientProfile> patients = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_PATIENT + " ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                PatientProfile patient = new PatientProfile();
                fillPatient(c, patient);
                // Each profile gets this helper's context, as PatientLoader sets one on the
                // profile it loads.
                patient.setContext(context);
                patients.add(patient);
            }
        } finally {
            c.close();
        }
        return patients;
    }

    public int getPatientCount() {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + TABLE_PATIENT, null);
        try {
            // COUNT(*) returns exactly one row, so the 0 fallback is only a guard.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The patient row (without photo) plus amountLeft of the patient's factor supply. */
    public ContentValues getPatientDetails(String patientId) {
        // photo is left out of the selected columns, so the details carry no image bytes.
        ContentValues values = firstRow("SELECT _id, firstName, lastName, email, dateOfBirth, gender, height, weight,"
                + " hemoType, factorType, factorId, optIn, role FROM " + TABLE_PATIENT + " WHERE _id = ?",
                new String[]{arg(patientId)});
        ContentValues supply = getFactorSupply(patientId);
        // Without a supply row, amountLeft is absent from the result rather than 0.
        if (supply.get("amountLeft") != null) {
            values.put("amountLeft", supply.getAsLong("amountLeft"));
        }
        return values;
    }

    public void updateOptIn(boolean optIn, String patientId) {
        ContentValues values = new ContentValues();
        values.put("optIn", optIn ? 1 : 0);
        // An unknown patientId updates nothing and reports nothing.
        db().update(TABLE_PATIENT, values, "_id = ?", new String[]{arg(patientId)});
    }

    /** Stores the caregiver (one caregiver per install); sets the new id on the profile when it had none. */
    public String saveCaregiver(CaregiverProfile caregiver) {
        ContentValues values = new ContentValues();
        values.put("firstName", caregiver.getFirstName());
        values.put("lastName", caregiver.getLastName());
        values.put("email", caregiver.getEmail());
        // The same replace-or-insert rule as savePatient: a positive id rewrites that row,
        // otherwise a new id is set on the profile.
        if (isRowId(caregiver.getId())) {
            values.put("_id", Long.parseLong(caregiver.getId().trim()));
            db().replace(TABLE_CAREGIVER, null, values);
        } else {
            long id = db().insertOrThrow(TABLE_CAREGIVER, null, values);
            caregiver.setId(String.valueOf(id));
        }
        return caregiver.getId();
    }

    /** Puts the stored caregiver into the session; with none stored the session keeps its caregiver. */
    public void loadCaregiver() {
        // The lowest _id wins, so with several caregiver rows the first one stored is used.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_CAREGIVER + " ORDER BY _id LIMIT 1", null);
        try {
            if (c.moveToFirst()) {
                SessionManager.getInstance().setCaregiver(new CaregiverProfile(string(c, "_id"),
                        string(c, "firstName"), string(c, "lastName"), string(c, "email")));
            }
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- passcode and app state

    public Cursor getPasscodeCursor() {
        // The newest row by id. savePasscode leaves only one row, and the caller must close the
        // cursor.
        return db().rawQuery("SELECT * FROM " + TABLE_PASSCODE + " ORDER BY _id DESC LIMIT 1", null);
    }

    /** Stores the passcode, replacing any earlier one. */
    public void savePasscode(String passcode) {
        // Clearing the table first leaves the new passcode as the only row.
        deletePasscode();
        ContentValues values = new ContentValues();
        values.put("passcodedb", passcode);
        db().insertOrThrow(TABLE_PASSCODE, null, values);
    }

    public void deletePasscode() {
        db().delete(TABLE_PASSCODE, null, null);
    }

    /** Stores where the activity data was last synced from ("online" after a Google Fit read). */
    public void setSyncState(String state) {
        ContentValues values = new ContentValues();
        values.put("key", "syncState");
        values.put("value", state);
        // syncState is the key, so this overwrites the earlier state instead of adding a row.
        db().replace(TABLE_APP_STATE, null, values);
    }

    public void setSyncStatus(String state) {
        setSyncState(state);
    }

    // ---------------------------------------------------------------- factor supply

    /** The supply row of the patient (keys patientId, factorId, factorName, lotNumber, expDate, totalSupply,
     *  amountLeft, orderReminder, isSupplyMonitoring, isOKClicked); empty when none is stored. */
    public ContentValues getFactorSupply(String patientId) {
        // One row at most, since patientId is the primary key. The text id compares numerically
        // through the column's INTEGER affinity.
        return firstRow("SELECT * FROM " + TABLE_FACTOR_SUPPLY + " WHERE patientId = ?", new String[]{arg(patientId)});
    }

    public ContentValues getSupplyDetails(String patientId) {
        return getFactorSupply(patientId);
    }

    public ContentValues getLatestFactorSupply(String patientId) {
        return getFactorSupply(patientId);
    }

    /** The supply row stored for the factor product id (key factorName); empty when none. */
    public ContentValues getFactorDetails(String factorId) {
        if (factorId == null) {
            return new ContentValues();
        }
        // Several patients may share one factorId. LIMIT without ORDER BY then returns whichever
        // matching row SQLite finds first.
        return firstRow("SELECT * FROM " + TABLE_FACTOR_SUPPLY + " WHERE factorId = ? LIMIT 1",
                new String[]{factorId});
    }

    /** IU left in the current patient's supply (callers may call it without open(); it then closes again). */
    public long getSupplyCount() {
        // Remembers whether the database was open before, and closes only if this call opened it,
        // so a caller that already called open() keeps its connection.
        boolean wasOpen = database != null && database.isOpen();
        ContentValues supply = getFactorSupply(currentPatientId());
        if (!wasOpen) {
            close();
        }
        // There is no supply row, or amountLeft is NULL, when this is null; both report 0.
        Long left = supply.getAsLong("amountLeft");
        return left != null ? left : 0;
    }

    public long getCurrentSupply() {
        return getSupplyCount();
    }

    /** Writes the given supply values into the patient's row, creating it when missing. */
    private void upsertSupply(String patientId, ContentValues values) {
        // Without a patient id there is no row to key on, so nothing is written.
        if (patientId == null) {
            return;
        }
        // An update comes first, so only the given columns change in an existing row. With 0 rows,
        // patientId is added and a new row is inserted, so unset columns take their defaults. For
        // example, updateAmountLeft("3", 40) with no row inserts patientId 3 with amountLeft 40
        // and isSupplyMonitoring -1.
        int rows = db().update(TABLE_FACTOR_SUPPLY, values, "patientId = ?", new String[]{patientId});
        if (rows == 0) {
            values.put("patientId", patientId);
            db().insertOrThrow(TABLE_FACTOR_SUPPLY, null, values);
        }
    }

    /**
     * Stores the supply entered on the supply screens for its patient (the current patient when it carries
     * none). A new supply clears the acknowledgement of the low-supply alert.
     */
    public void saveFactorData(FactorData factorData) {
        String patientId = factorData.getPatientId() != null ? factorData.getPatientId() : currentPatientId();
        ContentValues values = new ContentValues();
        // Null fields are left out of values, so on update they keep their stored values rather
        // than being cleared.
        if (factorData.getFactorId() != null) {
            values.put("factorId", factorData.getFactorId());
        }
        if (factorData.getFactorName() != null) {
            values.put("factorName", factorData.getFactorName());
        }
        if (factorData.getLotNumber() != null) {
            values.put("lotNumber", factorData.getLotNumber());
        }
        if (factorData.getExpDate() != null) {
            values.put("expDate", factorData.getExpDate());
        }
        if (factorData.getTotalSupply() != null) {
            values.put("totalSupply", factorData.getTotalSupply());
        }
        // amountLeft is written on every save, even when other fields are left out.
        values.put("amountLeft", factorData.getAmountLeft());
        if (factorData.getOrderReminder() != null) {
            values.put("orderReminder", factorData.getOrderReminder());
        }
        if (factorData.getSupplyMonitoring() != null) {
            values.put("isSupplyMonitoring", factorData.getSupplyMonitoring());
        }
        // A new or edited supply must be acknowledged again before the low-supply alert is
        // silenced.
        values.put("isOKClicked", -1);
        upsertSupply(patientId, values);
    }

    public void updateFactorSupply(FactorData factorData) {
        saveFactorData(factorData);
    }

    public void deleteFactorSupply(String patientId) {
        db().delete(TABLE_FACTOR_SUPPLY, "patientId = ?", new String[]{arg(patientId)});
    }

    public void updateSupplyMonitoring(int state, String patientId) {
        ContentValues values = new ContentValues();
        values.put("isSupplyMonitoring", state);
        upsertSupply(patientId, values);
    }

    public void updateAmountLeft(String patientId, long amountLeft) {
        ContentValues values = new ContentValues();
        // Negative results are stored as 0. For example, 30 IU left minus a 50 IU dose gives -20,
        // which is stored as 0.
        values.put("amountLeft", Math.max(0, amountLeft));
        upsertSupply(patientId, values);
    }

    public void updateSupplyCount(String patientId, long supplyCount) {
        updateAmountLeft(patientId, supplyCount);
    }

    /** Marks the low-supply alert as seen, so it is not shown again for this supply. */
    public void setSupplyAlertAcknowledged(String patientId) {
        ContentValues values = new ContentValues();
        values.put("isOKClicked", 1);
        upsertSupply(patientId, values);
    }

    // ---------------------------------------------------------------- entries (PatientAttribute)

    /** Stores a new entry and sets its id. */
    public void insertSession(ActivitySession session) {
        ContentValues values = new ContentValues();
        values.put("patientID", session.getPatientId());
        values.put("name", session.getName());
        values.put("date", session.getDateTime());
        values.put("notes", session.getNotes());
        values.put("status", session.getStatus());
        // insertOrThrow throws on failure. The new id is set on the session for the child row's
        // patientAttributeID.
        long id = db().insertOrThrow(TABLE_SESSION, null, values);
        session.setId(String.valueOf(id));
    }

    /** Writes the entry's date-time text and notes to the entry sessionId. */
    public void updateSession(ActivitySession session, String sessionId) {
        // Only date and notes change; name, status and the patient link stay. An unknown id
        // updates nothing.
        ContentValues values = new ContentValues();
        values.put("date", session.getDateTime());
        values.put("notes", session.getNotes());
        db().update(TABLE_SESSION, values, "_id = ?", new String[]{arg(sessionId)});
    }

    /** The entry sessionId, or null. */
    public ActivitySession getSession(String sessionId) {
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_SESSION + " WHERE _id = ?", new String[]{arg(sessionId)});
        try {
            // SELECT * lets readSession read by column name.
            return c.moveToFirst() ? readSession(c) : null;
        } finally {
            c.close();
        }
    }

    /** The patient's entries, in id order. */
    public List<ActivitySession> getSessions(String patientId) {
        List<ActivitySession> sessions = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so id order is the order in which entries were stored.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_SESSION + " WHERE patientID = ? ORDER BY _id",
                new String[]{arg(patientId)});
        try {
            while (c.moveToNext()) {
                sessions.add(readSession(c));
            }
        } finally {
            c.close();
        }
        return sessions;
    }

    private static ActivitySession readSession(Cursor c) {
        ActivitySession session = new ActivitySession();
        session.setId(string(c, "_id"));
        session.setPatientId(string(c, "patientID"));
        session.setName(string(c, "name"));
        session.setDateTime(string(c, "date"));
        session.setNotes(string(c, "notes"));
        session.setStatus(string(c, "status"));
        return session;
    }

    /** Deletes the row id of a child table and the entry it points to (or sessionId when the row is gone). */
    private void deleteWithSession(String table, String id, String sessionId) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The child row's own link is preferred. The sessionId argument is used only when the
            // row is missing or its link is NULL.
            String entry = sessionId;
            Cursor c = db.rawQuery("SELECT patientAttributeID FROM " + table + " WHERE _id = ?", new String[]{arg(id)});
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    entry = c.getString(0);
                }
            } finally {
                c.close();
            }
            // The child row and its entry are removed in one transaction, so either both go or, if
            // a delete throws, neither does.
            db.delete(table, "_id = ?", new String[]{arg(id)});
            if (entry != null) {
                db.delete(TABLE_SESSION, "_id = ?", new String[]{entry});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- bleeds

    /** Stores a new bleed and sets its id. */
    public void insertBleed(BleedRecord bleed) {
        ContentValues values = new ContentValues();
        // The entry must already exist; its id is copied from the record, and no entry is created
        // here.
        values.put("patientAttributeID", bleed.getPatientAttributeId());
        values.put("timestamp", bleed.getTimestamp());
        values.put("location", bleed.getLocation());
        values.put("painScale", bleed.getPainScale());
        values.put("severity", bleed.getSeverity());
        values.put("type", bleed.getType());
        values.put("image", bleed.getImage());
        values.put("thumbnail", bleed.getThumbnail());
        values.put("primaryDetailedSite", bleed.getPrimaryDetailedSite());
        values.put("primarySite", bleed.getPrimarySite());
        values.put("secondarySite", bleed.getSecondarySite());
        long id = db().insertOrThrow(TABLE_BLEED, null, values);
        bleed.setId(String.valueOf(id));
    }

    /** The bleed id, or null. */
    public BleedRecord getBleed(String id) {
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_BLEED + " WHERE _id = ?", new String[]{arg(id)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            BleedRecord bleed = new BleedRecord();
            bleed.setId(string(c, "_id"));
            bleed.setPatientAttributeId(string(c, "patientAttributeID"));
            // A NULL timestamp reads as 0 (see number()).
            bleed.setTimestamp(number(c, "timestamp"));
            bleed.setLocation(string(c, "location"));
            bleed.setPainScale(string(c, "painScale"));
            bleed.setSeverity(string(c, "severity"));
            bleed.setType(string(c, "type"));
            bleed.setImage(string(c, "image"));
            bleed.setThumbnail(string(c, "thumbnail"));
            bleed.setPrimaryDetailedSite(string(c, "primaryDetailedSite"));
            bleed.setPrimarySite(string(c, "primarySite"));
            bleed.setSecondarySite(string(c, "secondarySite"));
            return bleed;
        } finally {
            c.close();
        }
    }

    public void deleteBleed(String id, String sessionId) {
        deleteWithSession(TABLE_BLEED, id, sessionId);
    }

    // ---------------------------------------------------------------- infusions and doses

    private static ContentValues infusionValues(InfusionRecord infusion) {
        ContentValues values = new ContentValues();
        values.put("timestamp", infusion.getTimestamp());
        values.put("injectionLocation", infusion.getLocation());
        values.put("totalInfusionIU", infusion.getTotalInfusionIU());
        values.put("treatment", infusion.getTreatment());
        values.put("treatmentCustomString", infusion.getOtherTreatment());
        values.put("infusionFactor", infusion.getFactorType());
        values.put("hemoType", infusion.getHemoType());
        values.put("bodyPosition", infusion.getBodyPosition());
        values.put("bodyType", infusion.getSiteType());
        values.put("coOrdinates", infusion.getSiteDetail());
        return values;
    }

    /**
     * Stores an infusion with its entry and doses in one transaction. An entry that already has an id (the
     * ActivitySession constructor with a Context stores it) is used as it is, so it is not stored twice.
     */
    public void insertInfusion(ArrayList<DoseRecord> doses, InfusionRecord infusion, ActivitySession session) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The new entry is written through db(), the same database, so it is inside this
            // transaction and is rolled back too if a later insert throws.
            if (session.getId() == null) {
                insertSession(session);
            }
            ContentValues values = infusionValues(infusion);
            // The infusion links to the entry that is now stored, and both ids are set back on the
            // records below.
            values.put("patientAttributeID", session.getId());
            long id = db.insertOrThrow(TABLE_INFUSION, null, values);
            infusion.setId(String.valueOf(id));
            infusion.setPatientAttributeId(session.getId());
            if (doses != null) {
                for (DoseRecord dose : doses) {
                    dose.setInfusionId(infusion.getId());
                    // A dose without a drug name is stored under the infusion's factor type.
                    if (dose.getDrugName() == null) {
                        dose.setDrugName(infusion.getFactorType());
                    }
                    // The old id is dropped because insertDose always adds a new row and then sets
                    // that row's id on the dose.
                    dose.setId(null);
                    insertDose(dose);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the edited infusion to row infusionId (its entry link stays). */
    public void updateInfusion(InfusionRecord infusion, String infusionId) {
        // infusionValues carries no patientAttributeID, so the entry link of row infusionId is not
        // touched.
        db().update(TABLE_INFUSION, infusionValues(infusion), "_id = ?", new String[]{arg(infusionId)});
    }

    public void updateInfusionTotal(Long totalIu, String infusionId) {
        ContentValues values = new ContentValues();
        // A null total is stored as 0.
        values.put("totalInfusionIU", totalIu != null ? totalIu : 0L);
        db().update(TABLE_INFUSION, values, "_id = ?", new String[]{arg(infusionId)});
    }

    /** The infusion id, or null. */
    public InfusionRecord getInfusion(String id) {
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_INFUSION + " WHERE _id = ?", new String[]{arg(id)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            InfusionRecord infusion = new InfusionRecord();
            infusion.setId(string(c, "_id"));
            infusion.setPatientAttributeId(string(c, "patientAttributeID"));
            infusion.setTimestamp(number(c, "timestamp"));
            infusion.setInjectionLocation(string(c, "injectionLocation"));
            infusion.setTotalInfusionIU(number(c, "totalInfusionIU"));
            infusion.setTreatment(string(c, "treatment"));
            infusion.setTreatmentCustomString(string(c, "treatmentCustomString"));
            infusion.setInfusionFactor(string(c, "infusionFactor"));
            infusion.setHemoType(string(c, "hemoType"));
            infusion.setBodyPosition(string(c, "bodyPosition"));
            infusion.setBodyType(string(c, "bodyType"));
            infusion.setCoordinates(string(c, "coOrdinates"));
            return infusion;
        } finally {
            c.close();
        }
    }

    /** Deletes the infusion, its doses and its entry. */
    public void deleteInfusion(String id, String sessionId) {
        // Doses are deleted before the infusion row and outside deleteWithSession's transaction,
        // since they are keyed by infusionID, which that method does not handle.
        deleteDoses(id);
        deleteWithSession(TABLE_INFUSION, id, sessionId);
    }

    /** Stores the dose under its infusion id and sets its id. */
    public void insertDose(DoseRecord dose) {
        ContentValues values = new ContentValues();
        values.put("infusionID", dose.getInfusionId());
        values.put("numberOfIdenticalDoses", dose.getQuantity());
        values.put("unit", dose.getUnits());
        values.put("lotNumber", dose.getLotNumber());
        values.put("expirationDate", dose.getExpirationDate());
        values.put("drugName", dose.getDrugName());
        values.put("imagePath", dose.getImagePath());
        long id = db().insertOrThrow(TABLE_DOSE, null, values);
        dose.setId(String.valueOf(id));
    }

    /** The doses of the infusion, in id order. */
    public ArrayList<DoseRecord> getDoses(String infusionId) {
        ArrayList<DoseRecord> doses = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_DOSE + " WHERE infusionID = ? ORDER BY _id",
                new String[]{arg(infusionId)});
        try {
            while (c.moveToNext()) {
                DoseRecord dose = new DoseRecord();
                dose.setId(string(c, "_id"));
                dose.setInfusionId(string(c, "infusionID"));
                // Missing or NULL counts read as 0 through number().
                dose.setQuantity((int) number(c, "numberOfIdenticalDoses"));
                dose.setUnits((int) number(c, "unit"));
                dose.setLotNumber(string(c, "lotNumber"));
                dose.setExpirationDate(string(c, "expirationDate"));
                dose.setDrugName(string(c, "drugName"));
                dose.setImagePath(string(c, "imagePath"));
                doses.add(dose);
            }
        } finally {
            c.close();
        }
        return doses;
    }

    public void deleteDoses(String infusionId) {
        db().delete(TABLE_DOSE, "infusionID = ?", new String[]{arg(infusionId)});
    }

    public void deleteDose(String doseId) {
        db().delete(TABLE_DOSE, "_id = ?", new String[]{arg(doseId)});
    }

    // ---------------------------------------------------------------- activities, steps, intensity

    /** Stores a new activity and sets its id. */
    public void insertActivity(ActivityRecord activity) {
        ContentValues values = new ContentValues();
        values.put("patientAttributeID", activity.getPatientAttributeId());
        values.put("ActivityDate", activity.getActivityDate());
        values.put("StartTime", activity.getStartTime());
        values.put("EndTime", activity.getEndTime());
        values.put("SessionName", activity.getSessionName());
        values.put("ActivityName", activity.getActivityName());
        values.put("AddNote", activity.getNote());
        values.put("Duration", activity.getDuration());
        values.put("EntryType", activity.getEntryType());
        values.put("UserType", activity.getUserType());
        values.put("isSynced", activity.getIsSynced());
        long id = db().insertOrThrow(TABLE_ACTIVITY, null, values);
        activity.setId(String.valueOf(id));
    }

    /** The Activity row id, with ActivityDate, StartTime, EndTime, SessionName, ActivityName, AddNote, Duration. */
    public Cursor getActivity(String id) {
        // The caller must close the returned cursor. SELECT * supplies every Activity column.
        return db().rawQuery("SELECT * FROM " + TABLE_ACTIVITY + " WHERE _id = ?", new String[]{arg(id)});
    }

    public Cursor getSessionCursor(String activityId) {
        return getActivity(activityId);
    }

    /** The activity id as a record, or null. */
    public ActivityRecord getActivityRecord(String id) {
        Cursor c = getActivity(id);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only id, entry link and activity name are filled; the times, note and duration stay
            // unset on the record.
            ActivityRecord activity = new ActivityRecord();
            activity.setId(string(c, "_id"));
            activity.setPatientAttributeId(string(c, "patientAttributeID"));
            activity.setActivityName(string(c, "ActivityName"));
            return activity;
        } finally {
            c.close();
        }
    }

    public void deleteActivity(String id, String sessionId) {
        deleteWithSession(TABLE_ACTIVITY, id, sessionId);
    }

    /** Deletes the activities of one entry type ("online": those read from Google Fit) with their entries. */
    public void deleteActivitiesByType(String entryType) {
        // Entries are removed first, because the subquery needs the Activity rows that the next
        // line deletes.
        deleteSessionsOf(TABLE_ACTIVITY, "EntryType = ?", new String[]{arg(entryType)});
        db().delete(TABLE_ACTIVITY, "EntryType = ?", new String[]{arg(entryType)});
    }

    /** Stores a new steps entry and sets its id. */
    public void insertSteps(StepsActivity steps) {
        ContentValues values = new ContentValues();
        values.put("patientAttributeID", steps.getPatientAttributeId());
        values.put("ActivityDate", steps.getActivityDate());
        values.put("StartTime", steps.getStartTime());
        values.put("EndTime", steps.getEndTime());
        values.put("Steps", steps.getSteps());
        values.put("ActivityName", steps.getActivityName());
        long id = db().insertOrThrow(TABLE_STEPS, null, values);
        steps.setId(String.valueOf(id));
    }

    /**
     * Stores an activity intensity for an entry, in DayActivityIntensity or, for period "month", in
     * MonthActivityIntensity. Returns the new row id.
     */
    public long insertActivityIntensity(String patientAttributeId, long activityDate, long startTime, long endTime,
                                        String duration, String activityName, String note, String intensity,
                                        String userType, String period) {
        ContentValues values = new ContentValues();
        values.put("patientAttributeID", patientAttributeId);
        values.put("ActivityDate", activityDate);
        values.put("StartTime", startTime);
        values.put("EndTime", endTime);
        values.put("Duration", duration);
        values.put("ActivityName", activityName);
        values.put("AddNote", note);
        values.put("ActivityIntensity", intensity);
        values.put("UserType", userType);
        // Any period other than "month" (compared without regard to case), including null, goes to
        // the day table.
        return db().insertOrThrow("month".equalsIgnoreCase(period) ? TABLE_MONTH_INTENSITY : TABLE_DAY_INTENSITY,
                null, values);
    }

    /** The intensity rows stored for the day (epoch ms of its start), or null when they cannot be read. */
    public Cursor getDayIntensity(long day) {
        try {
            // The day is bound as text and compared numerically through the INTEGER affinity. It
            // matches only rows stored with exactly the same ActivityDate value.
            return db().rawQuery("SELECT * FROM " + TABLE_DAY_INTENSITY + " WHERE ActivityDate = ?",
                    new String[]{String.valueOf(day)});
        } catch (android.database.SQLException e) {
            // Callers must handle a null cursor as well as close a returned one.
            return null;
        }
    }

    /** Deletes the day's intensity rows with their entries. */
    public void deleteDayIntensity(long day) {
        // Entries go first, while the day's rows still exist for the subquery.
        deleteSessionsOf(TABLE_DAY_INTENSITY, "ActivityDate = ?", new String[]{String.valueOf(day)});
        db().delete(TABLE_DAY_INTENSITY, "ActivityDate = ?", new String[]{String.valueOf(day)});
    }

    // ---------------------------------------------------------------- reminders

    private static ContentValues reminderValues(String type, String date, int hour, int minutes, int repeat,
                                                int alert, String notes) {
        ContentValues values = new ContentValues();
        values.put("remind_type", type);
        values.put("Date", date);
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("Repeat", repeat);
        values.put("Alert", alert);
        values.put("notes", notes);
        // Every write built here stores the text "true" in isPendingAlarm, so an inserted or
        // edited reminder needs its alarm set again.
        values.put("isPendingAlarm", "true");
        return values;
    }

    /** Stores a new reminder of the patient; returns its id (the alarm's request code), -1 on failure. */
    public long insertReminder(String type, String date, int hour, int minutes, int repeat, int alert, String notes,
                               String patientId) {
        ContentValues values = reminderValues(type, date, hour, minutes, repeat, alert, notes);
        values.put("userId", patientId);
        // insert() returns -1 on failure instead of throwing. Otherwise it returns the new row id.
        return db().insert(TABLE_REMINDER, null, values);
    }

    /** As the 8-argument form; a positive id is kept as the row id (an existing row is replaced). */
    public long insertReminder(String id, String type, String date, int hour, int minutes, int repeat, int alert,
                               String notes, String patientId) {
        if (!isRowId(id)) {
            return insertReminder(type, date, hour, minutes, repeat, alert, notes, patientId);
        }
        ContentValues values = reminderValues(type, date, hour, minutes, repeat, alert, notes);
        values.put("userId", patientId);
        values.put("_id", Long.parseLong(id.trim()));
        // replace() deletes any row with this _id and inserts the new one, returning the row id
        // (-1 on failure).
        return db().replace(TABLE_REMINDER, null, values);
    }

    /** Writes the edited reminder; its alarm is pending again. */
    public void updateReminder(int id, String type, String date, int hour, int minutes, int repeat, int alert,
                               String notes) {
        // reminderValues has no userId, so the reminder's owner stays as stored.
        db().update(TABLE_REMINDER, reminderValues(type, date, hour, minutes, repeat, alert, notes), "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /** Moves a repeating reminder to its next date text; its alarm is pending again. */
    public void updateReminderDate(Integer id, String date) {
        ContentValues values = new ContentValues();
        values.put("Date", date);
        values.put("isPendingAlarm", "true");
        db().update(TABLE_REMINDER, values, "_id = ?", new String[]{arg(id)});
    }

    public void updatePendingAlarm(int id, String pending) {
        ContentValues values = new ContentValues();
        values.put("isPendingAlarm", pending);
        // The flag is text; the other writes here use "true".
        db().update(TABLE_REMINDER, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    // ---------------------------------------------------------------- medical contacts

    public void insert(Contact contact) {
        ContentValues values = new ContentValues();
        // The id is stored as given. Since nothing is unique, inserting the same contact twice
        // leaves two rows.
        values.put("_id", contact.getId());
        values.put("name", contact.getName());
        values.put("phone", contact.getPhone());
        db().insertOrThrow(TABLE_CONTACT, null, values);
    }

    /** Removes the contacts with this display name. */
    public void delete(String name) {
        // Every contact with this exact name is removed, not only one.
        db().delete(TABLE_CONTACT, "name = ?", new String[]{arg(name)});
    }

    public void deleteByPhone(String phone) {
        db().delete(TABLE_CONTACT, "phone = ?", new String[]{arg(phone)});
    }

    /** The stored medical contacts, in the order they were added. */
    public List<Contact> getContacts() {
        List<Contact> contacts = new ArrayList<>();
        // The explicit column list fixes the positions 0, 1 and 2 that the loop reads. Ordering by
        // rowid returns contacts in the order they were inserted.
        Cursor c = db().rawQuery("SELECT _id, name, phone FROM " + TABLE_CONTACT + " ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                Contact contact = new Contact();
                contact.setId(c.getString(0));
                contact.setName(c.getString(1));
                contact.setPhone(c.getString(2));
                contacts.add(contact);
            }
        } finally {
            c.close();
        }
        return contacts;
    }
}
