package common;

/**
 * App-wide state of the Google Fit link and of the report views (kept in memory; the lasting
 * copy is in j4.ConnectionStatusStore).
 */
public class ConnectionState
{
    /** Google Fit link state: 2 linked, 3 unlinked, 0 never set. */
    public static int status;
    public static int lastStatus;
    public static boolean connected;
    public static int state;

    /** Activity measure shown in the reports: 1 intensity, 2 steps, 3 duration (active hours). */
    public static int activityType = 1;
    /** Same coding as activityType, for the generated report. */
    public static int SELECTED_GRAPH = 1;

    /** "view_type_graph" or "view_type_list". */
    public static String viewType = "view_type_graph";
    /** "activity_selected", "bleeds_selected" or "infusions_selected". */
    public static String defaultView = "activity_selected";

    public static boolean INFUSION_ENABLED;
    public static boolean BLEED_ENABLED;
    public static boolean ACTIVITY_ENABLED;

    /** Chart colours of the three kinds of entries. */
    public static final int TYPE_ACTIVITY_COLOR = 0xFF4CAF50;
    public static final int TYPE_BLEED_COLOR = 0xFFD62839;
    public static final int TYPE_INFUSION_COLOR = 0xFF0093CF;

    private ConnectionState()
    {
    }
}
