// Stand-in for SQLCipher's net.sqlcipher.SQLException (SQLCipher's native library is built for Android
// only; this stand-in hands on to android.database.sqlite). The stand-in database rethrows the
// android.database.SQLException of the platform as this class.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
