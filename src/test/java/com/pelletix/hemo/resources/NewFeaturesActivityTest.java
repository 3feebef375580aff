/*
 * Checks that SplashScreen sends a saved patient to NewFeaturesActivity when the stored appVersion
 * is an old one, and straight to NavigationActivity on the next launch. splash builds the splash
 * screen and moves the main looper clock on so its routing runs, and Ui.follow moves on to the
 * screen that was opened. The feature pages must be more than one, and each must have its own
 * description.
 */
package com.pelletix.hemo.resources;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.profile.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import database.DatabaseHelper;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What's new: after an update the router shows the new features once, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NewFeaturesActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    private SplashScreen splash()
    {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Moves the main looper clock 500 ms ahead, so any callback posted with a delay up to that
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return splash;
    }

    @Test
    public void updateShowsNewFeaturesOnceThenHome()
    {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.savePatient(patient);
        db.close();
        // isFirstLaunch set to Done skips the first-launch path, and the old appVersion makes this
        // launch count as the first after an update.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("isFirstLaunch", "Done").putString("appVersion", "0.0-old").commit();

        NewFeaturesActivity features = Ui.follow(splash(), NewFeaturesActivity.class);
        ViewFlipper pages = features.findViewById(R.id.view_flipper_features);
        assertTrue(pages.getChildCount() > 1);
        Set<String> descriptions = new HashSet<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            descriptions.add(((TextView) pages.getChildAt(i).findViewById(R.id.tv_new_features_desc)).getText().toString());
        }
        assertEquals(pages.getChildCount(), descriptions.size()); // each page tells of its own feature
        // The done item on the menu must lead on to NavigationActivity.
        features.onOptionsItemSelected(new RoboMenuItem(R.id.menufeaturesdone));
        Ui.follow(features, NavigationActivity.class);

        // A second launch goes straight to the main screen, which shows the features were shown
        // only once.
        Ui.follow(splash(), NavigationActivity.class);
    }
}
