/*
 * Robolectric tests of the passcode lock. Before each test a returning patient is saved with
 * passcode 2468 and the passcode preference is switched on. One test boots from SplashScreen
 * through NavigationActivity to PassCodeCheck, then types a wrong code and the right one. The
 * other sends SCREEN_OFF and SCREEN_ON broadcasts with different times off and checks which
 * activity each pair starts.
 */
package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelletix.hemo.R;
import com.pelletix.hemo.ReturningPatient;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.profile.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock: a set passcode is asked for after a restart and after the screen was off for over 30 s. */
@RunWith(RobolectricTestRunner.class)
public class PassCodeCheckTest
{
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpUserWithPasscode()
    {
        ReturningPatient.save(app);
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.savePasscode("2468");
        db.close();
        // The preference is stored as the string "true", not as a boolean. commit writes it before
        // any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("passcode", "true").commit();
    }

    @Test
    public void restartAsksForThePasscodeAndOnlyTheRightOneUnlocks()
    {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Moves the main looper's clock 500 ms ahead so work the splash screen posted with a delay
        // runs before the test follows it to NavigationActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        NavigationActivity home = Ui.follow(splash, NavigationActivity.class);
        PassCodeCheck lock = Ui.follow(home, PassCodeCheck.class);

        Ui.typeCode(lock, "1111");
        assertEquals(app.getString(R.string.passcode_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        Ui.typeCode(lock, "2468");
        assertTrue(lock.isFinishing());
    }

    /** Screen off, then on; the receiver reads the wall clock, so the time off is set on the recorded switch-off. */
    private Intent screenOffFor(long seconds)
    {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.idle();
        HemMobile.screenOffTime -= seconds * 1000;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Ui.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenOffForMoreThanThirtySecondsLocks()
    {
        // Ten seconds off stays under the 30 s limit, so nothing starts and the result is null.
        // Thirty-one seconds is over it and starts PassCodeCheck. getNextStartedActivity removes
        // what it returns, so the second call only sees starts from its own broadcasts.
        assertNull(screenOffFor(10));
        assertEquals(PassCodeCheck.class.getName(), screenOffFor(31).getComponent().getClassName());
    }
}
