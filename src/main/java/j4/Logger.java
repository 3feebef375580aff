package j4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.pelletix.hemo.R;

import java.util.Locale;

import database.DatabaseHelper;

/**
 * App-wide static helpers: log lines, HTML text, number formats, and a few state checks.
 */
public class Logger
{
    private static final String TAG = "Hemo";

    private Logger()
    {
    }

    /** Called once at start-up, from the splash screen. */
    public static void init(Context context)
    {
        Log.i(TAG, "Logging started for " + context.getPackageName());
    }

    public static void i(String message)
    {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String message)
    {
        i(message);
    }

    public static void log(String message)
    {
        i(message);
    }

    public static void debug(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    /** Logs which screen is shown. */
    public static void logScreen(Activity activity)
    {
        Log.i(TAG, "Screen: " + activity.getClass().getSimpleName());
    }

    /** Text with HTML markup (b, big, sup, links...) made into styled text. */
    public static Spanned fromHtml(String html)
    {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned format(String html)
    {
        return fromHtml(html);
    }

    /** A step count with thousands separators, e.g. 12,345. */
    public static String formatSteps(int steps)
    {
        return String.format(Locale.US, "%,d", steps);
    }

    /** A whole number of hours. */
    public static String formatHours(int hours)
    {
        return String.format(Locale.US, "%d", hours);
    }

    /** Whether a Briratec device is connected (preference "isBriratecConnected"). */
    public static boolean hasBriratecDevice(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("isBriratecConnected", false);
    }

    public static void showNoNetworkMessage(Activity activity)
    {
        Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Whether the start-up may go on without the lock screen although the passcode switch is on:
     * true only when no passcode is stored, so there is nothing the lock screen could check.
     */
    public static boolean canSkipPasscode(Activity activity)
    {
        DatabaseHelper database = new DatabaseHelper(activity.getApplicationContext());
        database.open();
        Cursor cursor = database.getPasscodeCursor();
        String stored = null;
        if (cursor.moveToFirst())
        {
            stored = cursor.getString(cursor.getColumnIndex("passcodedb"));
        }
        cursor.close();
        database.close();
        return stored == null || stored.trim().isEmpty();
    }
}
