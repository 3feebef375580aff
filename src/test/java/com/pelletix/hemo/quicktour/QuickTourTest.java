/*
 * Robolectric tests of the quick tour. They cover the seven-page pager with its indicator dots and
 * back menu, and the prompt on the main screen that leads through the tour splash into the tour
 * and back home. They also check the colour and cancelability of the upgrade prompt, and that the
 * splash's auto-advance task is cancelled once the splash is gone. The dot helper names an
 * indicator by the drawable resource its image was created from, which is how a test tells the on
 * and off dots apart.
 */
package com.pelletix.hemo.quicktour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.pelletix.hemo.R;
import com.pelletix.hemo.ReturningPatient;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.profile.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

import core.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick tour: seven pages with their dots; the take-tour prompt of the first use leads through the tour home. */
@RunWith(RobolectricTestRunner.class)
public class QuickTourTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    private static int dot(QuickTourMain tour, int id)
    {
        return shadowOf(((ImageView) tour.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tourFromResourcesPagesWithDotsAndBackCloses()
    {
        Intent intent = new Intent(app, QuickTourMain.class).putExtra("quicktourcallerid", 23);
        QuickTourMain tour = Robolectric.buildActivity(QuickTourMain.class, intent).setup().get();
        ViewPager pager = tour.findViewById(R.id.quick_tour_pager);
        assertEquals(7, pager.getAdapter().getCount());
        // Moving to the second page should light the second dot and turn off the first; idle lets
        // the page-change callback run.
        pager.setCurrentItem(1);
        Ui.idle();
        assertEquals(R.drawable.icn_indicator_on, dot(tour, R.id.indicator_2));
        assertEquals(R.drawable.icn_indicator_off, dot(tour, R.id.indicator_1));
        tour.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quicktour_back));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void firstUsePromptTakesTheTourThenHome()
    {
        // Same returning-patient setup as the main screen tests, so the first-use prompt appears
        // on the main screen.
        ReturningPatient.save(app);
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.PATIENT);
        SessionManager.getInstance().setCaregiver(false);

        NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(app, NavigationActivity.class).putExtra("Callfrom", "")).setup().get();
        Ui.idle();
        // The read defaults to true, so a missing write fails; accepting the prompt must store
        // hasSkipped false.
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.getSharedPreferences("SkippedTour", 0).getBoolean("hasSkipped", true));
        QuickTourSplashActivity splash = Ui.follow(home, QuickTourSplashActivity.class);
        splash.findViewById(R.id.continue_btn).performClick();
        QuickTourMain tour = Ui.follow(splash, QuickTourMain.class);
        // Exit from the tour leads back to the main screen.
        tour.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quicktour_exit));
        Ui.follow(tour, NavigationActivity.class);
    }

    @Test
    public void tourPromptHasColouredButtonsAndIsNotCancelable()
    {
        // Only the dialog that this screen shows on start is checked.
        Robolectric.buildActivity(FreshJustUpgraded.class).setup();
        Ui.idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button uses the app's blue colour resource, and the dialog cannot be
        // dismissed by back or an outside touch.
        assertEquals(app.getColor(R.color.pfzier_blue), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertFalse(shadowOf(prompt).isCancelable());
    }

    @Test
    public void splashClosedBeforeTenSecondsLeavesNoTimerBehind()
    {
        ActivityController<QuickTourSplashActivity> controller = Robolectric.buildActivity(QuickTourSplashActivity.class).setup();
        QuickTourSplashActivity splash = controller.get();
        // Recreate destroys the instance held in splash and makes a new one, which is then paused,
        // stopped and destroyed in turn.
        controller.recreate();
        controller.pause().stop().destroy();
        // TimerTask.cancel returns true only when it stops a pending run, so false shows the old
        // instance left no run scheduled.
        assertFalse("the timer still runs", ReflectionHelpers.<TimerTask>getField(splash, "autoAdvanceTask").cancel());
    }
}
