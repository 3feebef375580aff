package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.profile.TermsandConditions;
import com.pelletix.hemo.resources.NewFeaturesActivity;

import java.io.Serializable;

/**
 * Where the app goes after the splash screen, and the flags that decide it (SharedPreferences
 * "prefs"): terms on the first launch, the new-features pages after an update, else the main
 * screen.
 */
public class PasscodeSession
{
    private static final String PREFS = "prefs";
    /** The feature release that the new-features pages describe. */
    public static final int FEATURE_LEVEL = 2;

    private static PasscodeSession instance;

    /** Whether the Logging tab should show the intro once more (set after an app update). */
    public boolean showIntro;

    /** Handed to NewFeaturesActivity: which feature release to present. */
    public static class SavedFeatureState implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public int featureLevel;
    }

    private PasscodeSession()
    {
    }

    /** The session flags; showIntro is true once after an update, then reset. */
    public static synchronized PasscodeSession getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PasscodeSession();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        instance.showIntro = prefs.getBoolean("show_intro", false);
        if (instance.showIntro)
        {
            prefs.edit().putBoolean("show_intro", false).apply();
        }
        return instance;
    }

    /** Stores a flag (e.g. "new_features_viewed"). */
    public static void saveFlag(String key, Boolean value)
    {
        Context context = HemMobile.getInstance();
        if (context != null)
        {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(key, value != null && value).apply();
        }
    }

    /** Leaves the splash for the terms (first launch), the new features (after an update) or home. */
    public static void proceed(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String version = versionName(activity);
        String lastVersion = prefs.getString("appVersion", null);
        Intent next;
        if (prefs.getString("isFirstLaunch", null) == null)
        {
            prefs.edit().putString("appVersion", version).apply();
            next = new Intent(activity, TermsandConditions.class);
            next.putExtra("agevalidation", "showagree");
        }
        else
        {
            SharedPreferences.Editor editor = prefs.edit().putString("appVersion", version);
            if (lastVersion != null && !lastVersion.equals(version))
            {
                // updated since the last run: present the new features until they are viewed
                editor.putBoolean("new_features_viewed", false).putBoolean("show_intro", true);
            }
            editor.commit();
            if (!prefs.getBoolean("new_features_viewed", true))
            {
                SavedFeatureState state = new SavedFeatureState();
                state.featureLevel = FEATURE_LEVEL;
                next = new Intent(activity, NewFeaturesActivity.class);
                next.putExtra(SavedFeatureState.class.getSimpleName(), state);
            }
            else
            {
                next = homeIntent(activity);
            }
        }
        activity.startActivity(next);
        activity.finish();
    }

    /** Opens the main screen and closes the given one. */
    public static void navigateHome(Activity activity)
    {
        activity.startActivity(homeIntent(activity));
        activity.finish();
    }

    private static Intent homeIntent(Activity activity)
    {
        Intent home = new Intent(activity, NavigationActivity.class);
        home.putExtra("Callfrom", "");
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return home;
    }

    private static String versionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
