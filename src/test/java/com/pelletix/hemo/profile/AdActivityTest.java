/*
 * Robolectric tests for the sponsored page, which loads the "url" extra into its WebView. It moves
 * on to NavigationActivity either on Skip or when a 30-second timer fires. The looper clock is
 * advanced in steps to check when the timer fires. A screen that has been closed must not start
 * anything once the time has passed.
 */
package com.pelletix.hemo.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pelletix.hemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sponsored page: shows the page it is given, then the main screen after Skip or 30 s. */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every test uses the same intent, pointing at a bundled asset page.
     */
    private final Intent intent = new Intent(app, AdActivity.class).putExtra("url", "file:///android_asset/ad.html");

    @Test
    public void showsThePageAndSkipGoesHome()
    {
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/ad.html", shadowOf((WebView) ad.findViewById(R.id.webView1)).getLastLoadedUrl());
        ad.findViewById(R.id.ad_skip_image).performClick();
        assertEquals(NavigationActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timerMovesOnAfterThirtySeconds()
    {
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        // After 29 seconds nothing has started yet. Two more seconds, 31 in all, pass the
        // 30-second mark and the main screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(ad).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(NavigationActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedScreenOpensNothingLater()
    {
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        // The screen is recreated, backed out of and destroyed before the clock moves. Once 31
        // seconds have passed, nothing may start from a timer set by either instance.
        controller.recreate();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
