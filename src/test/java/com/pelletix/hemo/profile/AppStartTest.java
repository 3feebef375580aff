/*
 * Robolectric tests for the app's start-up path, with the splash screen as the entry point. The
 * splash screen is built and half a second of main-looper time is allowed to pass. The test then
 * reads which activity it started next. It also checks that a patient stored in the database
 * beforehand ends up as the session's patient.
 */
package com.pelletix.hemo.profile;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import core.SessionManager;
import database.DatabaseHelper;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: application, splash, then the router. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    private Intent runSplash()
    {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Half a second of looper time is enough for the splash screen to run its delayed step and
        // start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newInstallGoesFromSplashToTerms()
    {
        // With no stored profile, which is the state of a new install, the splash screen goes to
        // the terms screen.
        Intent next = runSplash();
        assertEquals(TermsandConditions.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedProfileIsLoadedIntoTheSession()
    {
        // The profile is saved and the helper closed before the splash screen runs, so the splash
        // screen reads the stored profile back from the database.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        PatientProfile stored = new PatientProfile();
        stored.setId("1");
        stored.setFirstName("Ann");
        stored.setLastName("Lee");
        db.savePatient(stored);
        db.close();

        runSplash();

        // The session singleton is filled in by the splash screen, so the loaded values come from
        // the database row saved above.
        PatientProfile loaded = SessionManager.getInstance().getPatient();
        assertEquals("1", loaded.getId());
        assertEquals("Ann", loaded.getFirstName());
        assertEquals("Lee", loaded.getLastName());
    }
}
