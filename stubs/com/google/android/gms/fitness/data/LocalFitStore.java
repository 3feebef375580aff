// Part of the Google Fit stand-in (play-services-fitness and the Fit server are not served here):
// a local SQLite store on this device that keeps the sessions and data points the app writes and
// answers its reads, in place of the Fit server.
package com.google.android.gms.fitness.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the sessions and data points the app writes in a SQLite database on this device, and
 * answers reads, bucketed sums and deletes from it, in place of the Google Fit service. get hands
 * out one instance built on the application context, and the insert, read, aggregate and delete
 * methods lock on it. Each set field of a data point is stored as its own row with its value as
 * text. So aggregate parses values back as numbers, skips any that fail, sums only the first field
 * of the type, and returns buckets only for intervals that hold such rows.
 */
public final class LocalFitStore extends SQLiteOpenHelper {

    private static LocalFitStore instance;

    private LocalFitStore(Context context) {
        super(context, "fit_standin.db", null, 1);
    }

    public static synchronized LocalFitStore get(Context context) {
        if (instance == null) {
            instance = new LocalFitStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT, name TEXT,"
                + " description TEXT, activity TEXT, start_ms INTEGER, end_ms INTEGER)");
        db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, data_type TEXT, stream TEXT,"
                + " package TEXT, source_type INTEGER, start_ms INTEGER, end_ms INTEGER, field TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Keeps a session and the data points of its data sets. */
    public synchronized void insertSession(Session session, List<DataSet> dataSets) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("identifier", session.getIdentifier());
            cv.put("name", session.getName());
            cv.put("description", session.getDescription());
            cv.put("activity", session.getActivity());
            cv.put("start_ms", session.getStartTime(TimeUnit.MILLISECONDS));
            cv.put("end_ms", session.getEndTime(TimeUnit.MILLISECONDS));
            db.insert("sessions", null, cv);
            for (DataSet set : dataSets) {
                insertData(db, set);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Keeps the data points of a data set written outside a session. */
    public synchronized void insertData(DataSet set) {
        insertData(getWritableDatabase(), set);
    }

    private static void insertData(SQLiteDatabase db, DataSet set) {
        DataSource src = set.getDataSource();
        for (DataPoint p : set.getDataPoints()) {
            for (Field f : p.getDataType().getFields()) {
                Value v = p.getValue(f);
                if (!v.isSet()) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("data_type", p.getDataType().getName());
                cv.put("stream", src.getStreamName());
                cv.put("package", src.getAppPackageName());
                cv.put("source_type", src.getType());
                cv.put("start_ms", p.getStartTime(TimeUnit.MILLISECONDS));
                cv.put("end_ms", p.getEndTime(TimeUnit.MILLISECONDS));
                cv.put("field", f.getName());
                cv.put("value", String.valueOf(v.get()));
                db.insert("points", null, cv);
            }
        }
    }

    /** Sessions overlapping [start, end], of the given name when it is not null, oldest first. */
    public synchronized List<Session> readSessions(long startMs, long endMs, String name) {
        List<Session> out = new ArrayList<>();
        String sql = "SELECT identifier, name, description, activity, start_ms, end_ms FROM sessions"
                + " WHERE start_ms <= ? AND end_ms >= ?" + (name != null ? " AND name = ?" : "")
                + " ORDER BY start_ms";
        String[] args = name != null
                ? new String[]{String.valueOf(endMs), String.valueOf(startMs), name}
                : new String[]{String.valueOf(endMs), String.valueOf(startMs)};
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(new Session.Builder()
                        .setIdentifier(c.getString(0))
                        .setName(c.getString(1))
                        .setDescription(c.getString(2))
                        .setActivity(c.getString(3))
                        .setStartTime(c.getLong(4), TimeUnit.MILLISECONDS)
                        .setEndTime(c.getLong(5), TimeUnit.MILLISECONDS)
                        .build());
            }
        }
        return out;
    }

    /**
     * Sums the stored points of the source's data type into buckets of the given length over
     * [start, end); only buckets that hold data are returned.
     */
    public synchronized List<Bucket> aggregate(DataSource source, long startMs, long endMs, long bucketMs) {
        DataType type = source.getDataType();
        Map<Long, Long> sums = new LinkedHashMap<>();
        String sql = "SELECT start_ms, value FROM points WHERE data_type = ? AND field = ?"
                + " AND start_ms >= ? AND start_ms < ? ORDER BY start_ms";
        Field field = type.getFields().get(0);
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{type.getName(), field.getName(),
                String.valueOf(startMs), String.valueOf(endMs)})) {
            while (c.moveToNext()) {
                long bucketStart = startMs + (c.getLong(0) - startMs) / bucketMs * bucketMs;
                long value;
                try {
                    value = (long) Double.parseDouble(c.getString(1));
                } catch (NumberFormatException e) {
                    continue;
                }
                Long old = sums.get(bucketStart);
                sums.put(bucketStart, (old == null ? 0 : old) + value);
            }
        }
        DataSource aggregateSource = new DataSource.Builder()
                .setDataType(type)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName(source.getStreamName())
                .setAppPackageName(source.getAppPackageName())
                .build();
        List<Bucket> buckets = new ArrayList<>();
        for (Map.Entry<Long, Long> e : sums.entrySet()) {
            long bucketEnd = Math.min(e.getKey() + bucketMs, endMs);
            DataPoint p = DataPoint.builder(aggregateSource)
                    .setTimeInterval(e.getKey(), bucketEnd, TimeUnit.MILLISECONDS)
                    .build();
            p.getValue(field).set(field.getFormat() == Field.FORMAT_INT32 ? (Object) e.getValue().intValue() : e.getValue());
            List<DataSet> sets = new ArrayList<>();
            sets.add(DataSet.builder(aggregateSource).add(p).build());
            buckets.add(new Bucket(sets));
        }
        return buckets;
    }

    /** Deletes the points of the given types in [start, end] and the given sessions. */
    public synchronized void delete(long startMs, long endMs, List<DataType> types, List<Session> sessions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (DataType t : types) {
                db.delete("points", "data_type = ? AND start_ms >= ? AND end_ms <= ?",
                        new String[]{t.getName(), String.valueOf(startMs), String.valueOf(endMs)});
            }
            for (Session s : sessions) {
                db.delete("sessions", "identifier = ?", new String[]{s.getIdentifier()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
