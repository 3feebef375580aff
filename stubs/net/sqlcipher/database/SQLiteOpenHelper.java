// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. SQLCipher's native library is built
// for Android only, so this helper opens the database through android.database.sqlite; the passphrase
// is accepted and not applied (the file is plain SQLite).
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private android.database.sqlite.SQLiteOpenHelper platformHelper;
    private SQLiteDatabase database;

    /** Only stores its arguments: the database is opened on the first getWritableDatabase call. */
    public SQLiteOpenHelper(Context context, String name, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        if (platformHelper == null) {
            platformHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                    SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                    SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
                }
            };
        }
        try {
            database = new SQLiteDatabase(platformHelper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw new net.sqlcipher.SQLException(e.getMessage(), e);
        }
        return database;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (platformHelper != null) {
            platformHelper.close();
        }
        database = null;
    }
}
