// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library is built
// for Android only, not for the JVM that runs Robolectric, so this class hands every call on to
// android.database.sqlite.SQLiteDatabase. It cannot encrypt: the database file is plain SQLite.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Loads SQLCipher's native libraries; the platform SQLite needs none, so nothing is loaded. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            // Every platform failure, constraint failures included, comes out as the base
            // net.sqlcipher.SQLException with the platform exception as its cause, whereas
            // SQLCipher throws its own subclasses such as SQLiteConstraintException; the same
            // holds at each catch below.
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] args) {
        try {
            db.execSQL(sql, args);
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        try {
            return new SQLiteCursor(db.rawQuery(sql, args));
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
