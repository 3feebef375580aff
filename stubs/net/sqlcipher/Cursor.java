// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library is built for Android only;
// this stand-in hands on to android.database.sqlite so the app runs on the JVM under Robolectric).
package net.sqlcipher;

/** A cursor returned by the SQLCipher stand-in's queries. */
public interface Cursor extends android.database.Cursor {
}
