package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelletix.hemo.common.HemMobile;

import java.util.Collections;

/**
 * Start-up and session hooks: records the session events and keeps the consent and role
 * settings that go with them.
 */
public class AppInitializer
{
    private static Context appContext;

    private AppInitializer()
    {
    }

    /** Called from the splash screen before start(). */
    public static void init(Activity activity)
    {
        appContext = activity.getApplicationContext();
    }

    public static void start()
    {
        event("Session started");
    }

    /** Done pressed on the new-bleed screen. */
    public static void onNewBleedDone()
    {
        event("New bleed: Done");
    }

    /** Done pressed on the new-infusion screen. */
    public static void onNewInfusionDone()
    {
        event("New infusion: Done");
    }

    public static void prepareReport()
    {
        event("Report requested");
    }

    public static void onAdLoaded()
    {
        event("Ad shown");
    }

    public static void onAdCounterStopped()
    {
        event("Ad closed by page");
    }

    /** Stores the user's consent to keep data in the cloud ("YES") or only locally ("NO"). */
    public static void applyConsent(String consent)
    {
        Context context = context();
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
            prefs.edit().putString("consentStatus", consent).apply();
        }
        Analytics.getInstance().logEvent(context, "Consent", Collections.singletonMap("consent", consent));
    }

    /** Stores the kind of user ("patient" or "caregiver") set up on this device. */
    public static void setRole(String role)
    {
        Context context = context();
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
            prefs.edit().putString("userType", role).apply();
        }
        Analytics.getInstance().logEvent(context, "Role", Collections.singletonMap("role", role));
    }

    private static void event(String name)
    {
        Analytics.getInstance().logEvent(context(), name, null);
    }

    private static Context context()
    {
        return appContext != null ? appContext : HemMobile.getInstance();
    }
}
