/*
 * Robolectric tests for the infusion-site screen, on both the zoomed limb maps and the full-body
 * map. Each test opens the screen with an "infusionType" or a known "infusionSite" and lets two
 * seconds of main-looper time pass. It then taps image points and presses Done, and reads back the
 * InfusionSite from the result intent. The checks cover the zoom, the hit rules, the lookup from a
 * name alone, and the cases where the pick is dropped.
 */
package com.pelletix.hemo.logging;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;
import com.pelletix.hemo.logging.twodmodel.InfusionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import g4.InfusionSite;

import static com.pelletix.hemo.logging.InfusionTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the infusion site on the limb and full-body maps. */
@RunWith(RobolectricTestRunner.class)
public class SelectInfusionSiteActivityTest {

    @Before
    public void setUp() {
        patientWithSupply(0);
    }

    private SelectInfusionSiteActivity open(InfusionSiteType type) {
        // The "infusionType" extra decides which map the screen shows and zooms.
        return open(new Intent(app(), SelectInfusionSiteActivity.class).putExtra("infusionType", type));
    }

    private SelectInfusionSiteActivity open(Intent intent) {
        SelectInfusionSiteActivity screen = Robolectric.buildActivity(SelectInfusionSiteActivity.class, intent).setup().get();
        // Two seconds of looper time are allowed rather than a plain idle, so that delayed posts,
        // such as the zoom applied to a limb map, have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    /**
     * Unlike the bleed helper this one does not check the result code. It only reads the
     * "infusionSite" extra once the screen is finishing.
     */
    private static InfusionSite done(SelectInfusionSiteActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        if (!screen.isFinishing()) {
            return null;
        }
        return (InfusionSite) shadowOf(screen).getResultIntent().getSerializableExtra("infusionSite");
    }

    private static String title(SelectInfusionSiteActivity screen) {
        return ((TextView) screen.findViewById(R.id.txt_body_part)).getText().toString();
    }

    @Test
    public void leftForearmIsZoomedAndTheTappedPointIsReturned() {
        SelectInfusionSiteActivity screen = open(InfusionSiteType.LEFT_FOREARM);
        InfusionView forearm = screen.findViewById(R.id.iv_left_forearm_back);
        float[] m = new float[9];
        forearm.getImageMatrix().getValues(m);
        // The fitted scale is the view width divided by 400. A view 800 pixels wide gives 2, so
        // the image matrix's x scale must be 4, within 0.01.
        float fitted = forearm.getWidth() / 400f;
        assertEquals("zoomed in twice the fitted size", 2 * fitted, m[android.graphics.Matrix.MSCALE_X], 0.01);

        tapImage(forearm, 200, 240);
        assertEquals("Left Forearm", title(screen));
        InfusionSite site = done(screen);
        assertNotNull(site);
        assertEquals(InfusionSiteType.LEFT_FOREARM, site.getType());
        assertEquals(BodyPosition.FRONT, site.getArea());
        assertEquals("Lower Outer Forearm", site.getName());
        // The site's code is "x,y". Each part must be within 2 of the tapped point, so a tap at
        // 200,240 must come back close to those values.
        String[] point = site.getCode().split(",");
        assertEquals(200, Float.parseFloat(point[0]), 2);
        assertEquals(240, Float.parseFloat(point[1]), 2);
    }

    @Test
    public void hitRulesCircleRectAndTapsOutsideKeepThePick() {
        SelectInfusionSiteActivity screen = open(InfusionSiteType.OTHER);
        InfusionView body = screen.findViewById(R.id.iv_surafce_front);
        // Done before any tap returns null, because no site has been chosen yet.
        assertNull(done(screen));

        // With the centre at y 60 and a radius of 40, a tap at 96 is 36 away and falls inside the
        // circle. A tap at 104 is 44 away, lies outside it and so reaches the neck rectangle.
        tapImage(body, 150, 96);     // inside the head circle (radius 40 around 150,60)
        assertEquals("Head", title(screen));
        tapImage(body, 150, 104);    // below the circle: the neck rectangle
        assertEquals("Neck", title(screen));
        tapImage(body, 150, 400);    // between the thighs: no area, the neck stays picked
        assertEquals("Neck", title(screen));
        InfusionSite site = done(screen);
        assertEquals("Neck", site.getName());
        assertEquals(InfusionSiteType.OTHER, site.getType());
        assertTrue(site.getCode().contains(","));
    }

    @Test
    public void siteKnownByNameOnlyOpensOnItsLimbAndIsReturnedWithTypeAndSide() {
        SelectInfusionSiteActivity screen = open(new Intent(app(), SelectInfusionSiteActivity.class)
                .putExtra("infusionSite", new InfusionSite(null, null, "Lower Outer Forearm", "")));
        InfusionView forearm = screen.findViewById(R.id.iv_left_forearm_back);
        assertEquals(View.VISIBLE, forearm.getVisibility());
        tapImage(forearm, 200, 240);
        InfusionSite site = done(screen);
        assertEquals(InfusionSiteType.LEFT_FOREARM, site.getType());
        // Type and side are filled in from the limb the tap was made on, not from the incoming
        // extra.
        assertEquals(BodyPosition.FRONT, site.getArea());
    }

    @Test
    public void siteDroppedBySliderOrByATapOutsideIsNotReturned() {
        SelectInfusionSiteActivity screen = open(InfusionSiteType.OTHER);
        InfusionView body = screen.findViewById(R.id.iv_surafce_front);
        tapImage(body, 150, 60);
        // Ending a slider drag with no change of side still drops the current pick, so the
        // following Done returns null.
        screen.onStopTrackingTouch((SeekBar) screen.findViewById(R.id.sb_rotation));   // let go on the same side
        assertNull(done(screen));
        assertFalse(screen.isFinishing());

        tapImage(body, 150, 104);
        // The neck's id is kept so the pin can be moved back to it while the head stays the
        // selected area.
        int neck = body.getSelectedArea().getId();
        tapImage(body, 150, 60);
        body.showPinForId("", neck);   // the pin goes to the neck while the head stays selected
        tapImage(body, 150, 400);      // no area and no pin of the selected one: the site is cleared
        assertEquals(screen.getString(R.string.select_infusion_site), title(screen));
        assertNull(done(screen));
        assertFalse(screen.isFinishing());
    }
}
