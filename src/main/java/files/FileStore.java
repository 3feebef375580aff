/*
 * Static helpers that load a whole file into memory as bytes or as UTF-8 text, and that delete
 * files. Every name is resolved through file(). A missing path, a directory or an I/O error yields
 * null instead of an exception, and readString and loadString pass that null on.
 */
package files;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and deletes files (plain names are in the app's private files directory); a missing or unreadable file
 * reads as null.
 */
public class FileStore
{
    /**
     * The private constructor means only the static methods are used.
     */
    private FileStore()
    {
    }

    public static byte[] readBytes(Context context, String filename)
    {
        File file = file(context, filename);
        // isFile is false both for a missing path and for a directory, so either case returns null
        // without opening a stream.
        if (!file.isFile())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; only the n bytes actually read are copied, so a
            // final short chunk adds no stray bytes.
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            Log.e("FileStore", "Could not read " + filename, e);
            return null;
        }
    }

    public static String readString(Context context, String filename)
    {
        byte[] bytes = readBytes(context, filename);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String loadString(Context context, String filename)
    {
        return readString(context, filename);
    }

    public static void delete(Context context, String filename)
    {
        // The boolean result of File.delete is not checked, so deleting a missing file does
        // nothing and reports nothing.
        file(context, filename).delete();
    }

    /** An absolute path as given, a plain name inside the files directory. */
    private static File file(Context context, String filename)
    {
        File file = new File(filename);
        // For example, "/tmp/x" is used as is, while "notes.txt" becomes getFilesDir()/notes.txt.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
    }
}
