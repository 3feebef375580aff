// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursor (SQLCipher's native library is built for
// Android only; this stand-in wraps the cursor of android.database.sqlite).
package net.sqlcipher.database;

import android.database.CursorWrapper;

/** Cursor of the stand-in database: the platform cursor, typed as a net.sqlcipher.Cursor. */
public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    public SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
