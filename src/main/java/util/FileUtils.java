package util;

import android.content.Context;
import android.util.Log;

import com.pelletix.hemo.common.HemMobile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import database.DatabaseHelper;
import helpers.Analytics;
import model.PatientProfile;

/**
 * Static helpers for error logging, events, dates, files and saving profiles.
 */
public class FileUtils
{
    /** Error log kept in the app's files directory. */
    public static final String ERROR_LOG_FILE = "error_log.txt";

    private FileUtils()
    {
    }

    /** Logs an exception and appends it, with the time and tag, to the app's error log file. */
    public static void logException(Throwable error, String tag)
    {
        Log.e(tag, "Exception: " + error, error);
        HemMobile app = HemMobile.getInstance();
        if (app == null)
        {
            return;
        }
        File logFile = new File(app.getFilesDir(), ERROR_LOG_FILE);
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true)))
        {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag);
            error.printStackTrace(out);
        }
        catch (IOException e)
        {
            Log.e(tag, "Could not write the error log", e);
        }
    }

    public static void logError(Throwable error, String tag)
    {
        logException(error, tag);
    }

    public static void e(Throwable error, String tag)
    {
        logException(error, tag);
    }

    public static void writeException(Throwable error, String tag)
    {
        logException(error, tag);
    }

    /** Records that the user opened a resource (screen or link) with the given name. */
    public static void logEvent(String name)
    {
        Context context = HemMobile.getInstance();
        Analytics.getInstance().logEvent(context, name, null);
    }

    /** Milliseconds of a date text in the given pattern, e.g. "MM/dd/yyyy hh:mm aa". */
    public static long parseDate(String pattern, String text) throws ParseException
    {
        Date date = new SimpleDateFormat(pattern, Locale.US).parse(text);
        return date.getTime();
    }

    public static long parseDateToMillis(String pattern, String text) throws ParseException
    {
        return parseDate(pattern, text);
    }

    /** Deletes a file or a whole directory tree; false when something could not be removed. */
    public static boolean deleteDirectory(File file)
    {
        if (file == null || !file.exists())
        {
            return false;
        }
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleted &= deleteDirectory(child);
            }
        }
        return file.delete() && deleted;
    }

    public static boolean deleteRecursively(File file)
    {
        return deleteDirectory(file);
    }

    public static boolean delete(File file)
    {
        return deleteDirectory(file);
    }

    /** Saves the patient profile in the database: updates its row, or adds it when it has none. */
    public static void saveProfile(PatientProfile patient)
    {
        HemMobile app = HemMobile.getInstance();
        if (patient == null || app == null)
        {
            return;
        }
        DatabaseHelper db = new DatabaseHelper(app.getApplicationContext());
        db.open();
        try
        {
            db.savePatient(patient);
        }
        finally
        {
            db.close();
        }
    }
}
