// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils (SQLCipher's native library is built for Android
// only; this stand-in hands on to android.database.DatabaseUtils).
package net.sqlcipher;

public class DatabaseUtils {

    /** Prints the rows of the cursor to the log, keeping its position. */
    public static void dumpCursor(Cursor cursor) {
        android.database.DatabaseUtils.dumpCursor(cursor);
    }
}
