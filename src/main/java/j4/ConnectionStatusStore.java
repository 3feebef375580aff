package j4;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.ConnectionState;

/**
 * Lasting store (SharedPreferences "connectionStatus") of the Google Fit link state, the report
 * view choices and the app version, plus the network check.
 */
public class ConnectionStatusStore
{
    private static final String PREFS = "connectionStatus";

    private ConnectionStatusStore()
    {
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Current Google Fit link state (2 linked, 3 unlinked, 0 never set). */
    public static int getStatus(Context context)
    {
        return prefs(context).getInt("state", 0);
    }

    /** Link state before the last change. */
    public static int getLastStatus(Context context)
    {
        return prefs(context).getInt("lastState", 0);
    }

    public static boolean getConnected(Context context)
    {
        return getStatus(context) == 2;
    }

    public static void saveState(Context context, int state)
    {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt("lastState", prefs.getInt("state", 0)).putInt("state", state).apply();
    }

    /** Stores the activity measure of the reports; the generated report uses the same one. */
    public static void saveActivityType(Context context, int activityType)
    {
        prefs(context).edit().putInt("activityType", activityType).apply();
        ConnectionState.SELECTED_GRAPH = activityType;
    }

    public static void saveViewType(Context context, String viewType)
    {
        prefs(context).edit().putString("viewType", viewType).apply();
    }

    public static String getViewType(Context context)
    {
        return prefs(context).getString("viewType", "view_type_graph");
    }

    public static void saveDefaultView(Context context, String defaultView)
    {
        prefs(context).edit().putString("defaultView", defaultView).apply();
    }

    public static String getDefaultView(Context context)
    {
        return prefs(context).getString("defaultView", "activity_selected");
    }

    public static void saveVersion(Context context, String versionName)
    {
        prefs(context).edit().putString("version", versionName).apply();
    }

    /** Whether a network connection is up. */
    public static boolean isConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
