/*
 * Records app usage events. Each event becomes one timestamped line, which is written to logcat
 * and appended to a file in the app's private files directory. The single shared instance keeps
 * the application context that init stores, for callers that pass no context.
 */
package helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Usage events of the app (screens opened, launches), kept in a local log file of the app.
 */
public class Analytics
{
    public static final String EVENTS_FILE = "analytics_events.log";

    private static Analytics instance;

    private Context appContext;

    private Analytics()
    {
    }

    public static synchronized Analytics getInstance()
    {
        if (instance == null)
        {
            instance = new Analytics();
        }
        return instance;
    }

    public void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /** Records one event with optional attributes. */
    public void logEvent(Context context, String name, Map<String, String> attributes)
    {
        // The line is the time as yyyy-MM-dd HH:mm:ss, a space and the name. The attributes follow
        // in the map's {key=value} form only when the map is non-null and non-empty.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + name
                + (attributes == null || attributes.isEmpty() ? "" : " " + attributes);
        Log.i("Analytics", line);
        // The caller's context wins. The fallback is the context init stored.
        Context target = context != null ? context.getApplicationContext() : appContext;
        // With neither context, the event reaches logcat only.
        if (target == null)
        {
            return;
        }
        // FileWriter in append mode adds each event to the end, and creates the file on first use.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(target.getFilesDir(), EVENTS_FILE), true)))
        {
            out.println(line);
        }
        catch (IOException e)
        {
            // A failed write is logged and dropped, so logEvent never throws IOException to its
            // caller.
            Log.e("Analytics", "Could not record event " + name, e);
        }
    }
}
