/*
 * Robolectric tests of the main tab screen, reached the way a returning user reaches it. Setup
 * before every test stores a patient and marks the session as a patient rather than a caregiver.
 * start() then runs the splash screen, checks that it routes to NavigationActivity, and builds
 * that activity from the splash's own intent with a Callfrom extra added. The tests read which
 * activity the tab host shows through the private activityManager field. They also check the
 * patient header, and which profile editor its toolbar opens for each role.
 */
package com.pelletix.hemo.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelletix.hemo.R;
import com.pelletix.hemo.ReturningPatient;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.history.HistoryActivityUpdated;
import com.pelletix.hemo.logging.LoggingHome;
import com.pelletix.hemo.reminder.RemainderActivity;
import com.pelletix.hemo.resources.ResourceCustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import core.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs and the patient header, for a user who finished the setup. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpPatient()
    {
        // Runs before every test, so each starts with the saved returning patient; the header test
        // relies on the name and the id "1" stored here.
        ReturningPatient.save(app);
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.PATIENT);
        // Role and caregiver flag are both set to the patient side; the header test later flips
        // both together.
        SessionManager.getInstance().setCaregiver(false);
    }

    /** The app's own way in: the splash routes a set-up user to the main screen. */
    private NavigationActivity start(String callFrom)
    {
        // Starts from the launcher intent, so the splash sees what a real launch would deliver.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Advances the paused main looper by 500 ms so that work the splash posts with a delay up
        // to that long runs; without it no activity is started and next is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // The extra is added to the splash's own intent, so the screen also keeps whatever extras
        // the splash set; "reminders" picks the reminders tab, an empty value leaves the default.
        next.putExtra("Callfrom", callFrom);
        NavigationActivity screen = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        // Lets the tab content created by posted work exist before any assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Reflection reads the LocalActivityManager kept in the private field activityManager, so a
     * test can see which activity class the current tab hosts; renaming that field breaks every
     * test here.
     */
    private static android.app.Activity tabActivity(NavigationActivity screen)
    {
        return ReflectionHelpers.<android.app.LocalActivityManager>getField(screen, "activityManager").getCurrentActivity();
    }

    @Test
    public void setUpUserLandsOnLoggingAndEachTabShowsItsScreen()
    {
        NavigationActivity screen = start("");
        // With an empty Callfrom the screen opens on the tab tagged Logging.
        assertEquals("Logging", screen.getTabHost().getCurrentTabTag());
        assertTrue(tabActivity(screen) instanceof LoggingHome);
        // Array order is tab index order: 0 History, 1 Logging, 2 Reminders, 3 Resources.
        Class<?>[] tabs = {HistoryActivityUpdated.class, LoggingHome.class, RemainderActivity.class,
                ResourceCustomActivity.class};
        for (int i = 0; i < tabs.length; i++)
        {
            screen.getTabHost().setCurrentTab(i);
            // Idle after switching so the tab's activity is created before its class is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], tabActivity(screen).getClass());
        }
    }

    @Test
    public void reminderNotificationOpensTheRemindersTab()
    {
        assertTrue(tabActivity(start("reminders")) instanceof RemainderActivity);
    }

    @Test
    public void headerShowsThePatientAndOpensTheRightEditor()
    {
        NavigationActivity screen = start("");
        android.widget.TextView name = screen.findViewById(R.id.patient_header_name);
        // The header shows the name stored for the returning patient in setup.
        assertEquals("Sam Jones", name.getText().toString());

        screen.findViewById(R.id.profile_toolbar).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditProfileNew.class.getName(), edit.getComponent().getClassName());
        // The patient editor receives the patient's id as the string extra _id.
        assertEquals("1", edit.getStringExtra("_id"));

        // Role and session flag are switched together; the same click then opens the caregiver
        // editor instead.
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.CAREGIVER);
        SessionManager.getInstance().setCaregiver(true);
        screen.findViewById(R.id.profile_toolbar).performClick();
        assertEquals(EditCaregiver.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
