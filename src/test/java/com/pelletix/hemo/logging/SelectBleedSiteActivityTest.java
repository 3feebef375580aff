/*
 * Robolectric tests that drive the bleed-site screen through its body maps and the photo detail
 * screen, reading back what each returns. Each test builds the activity with an intent, lets the
 * main looper run, taps map points through the shared kit's tapImage and then presses the Done
 * menu item. The done helper turns the screen's outcome into the returned BodyPartSelection, or
 * null when the screen stays open. The tests read the visible label, the shown map and the result
 * intent, and check them against the tapped area.
 */
package com.pelletix.hemo.logging;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.twodmodel.BodyMap;
import com.pelletix.hemo.logging.twodmodel.BodyMapType;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import bodymap.BodyPartSelection;

import static com.pelletix.hemo.logging.InfusionTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the bleed site on the body map, and the bleed photo's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectBleedSiteActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the patient that the shared kit's
        // patientWithSupply sets up when given zero.
        patientWithSupply(0);
    }

    private SelectBleedSiteActivity open() {
        // This intent carries no "SelectedPart" extra, so the screen opens with no site chosen and
        // the front surface map is used.
        return open(new Intent(app(), SelectBleedSiteActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private SelectBleedSiteActivity open(Intent intent) {
        SelectBleedSiteActivity screen = Robolectric.buildActivity(SelectBleedSiteActivity.class, intent).setup().get();
        // Idling the main looper runs any work the activity posted during setup, so the maps are
        // ready before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Returns null when Done leaves the screen open, which is the case when no site is picked.
     * Otherwise it checks for RESULT_OK and returns the serialized "SelectedPart" extra.
     */
    private static BodyPartSelection done(SelectBleedSiteActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        if (!screen.isFinishing()) {
            return null;
        }
        // The result code is checked before the extra is read, so a finish with any other code
        // fails the test here.
        assertEquals(SelectBleedSiteActivity.RESULT_OK, shadowOf(screen).getResultCode());
        return (BodyPartSelection) shadowOf(screen).getResultIntent().getSerializableExtra("SelectedPart");
    }

    @Test
    public void tapOnTheRightThighIsReturnedWithLayerSideAndPoint() {
        SelectBleedSiteActivity screen = open();
        // The point is given to the kit's tapImage against the front surface map. The label
        // updates at once, before Done is pressed.
        tapImage((BodyMap) screen.findViewById(R.id.map_surface_front), 120, 400);
        assertEquals("Right Thigh", ((TextView) screen.findViewById(R.id.txt_body_part)).getText().toString());
        BodyPartSelection picked = done(screen);
        assertNotNull(picked);
        assertEquals("Right Thigh", picked.getAreaName());
        assertEquals(BodyMapType.SURFACE, picked.getMapType());
        assertEquals(BodyPosition.FRONT, picked.getPosition());
        // The returned selection holds the tapped point as well as the area name, map layer and
        // side.
        assertFalse(picked.getCoordinates().isEmpty());
    }

    @Test
    public void hitRulesNeckBelowTheHeadCircleAndNothingOutsideTheBody() {
        SelectBleedSiteActivity screen = open();
        BodyMap map = screen.findViewById(R.id.map_surface_front);
        // Pressing Done before any tap gives null, so the screen refuses to finish with nothing
        // picked.
        assertEquals(null, done(screen));

        tapImage(map, 150, 110);   // neck, just below the head's hit circle
        assertEquals("Neck", ((TextView) screen.findViewById(R.id.txt_body_part)).getText().toString());
        tapImage(map, 150, 62);    // head
        assertEquals("Head", ((TextView) screen.findViewById(R.id.txt_body_part)).getText().toString());
        tapImage(map, 150, 400);   // between the thighs: no area, the head stays picked
        assertEquals("Head", done(screen).getAreaName());
    }

    @Test
    public void photoDetailsShowThePhotoAndRemoveReturns33() throws Exception {
        // A 40 by 30 PNG is written to app storage so the detail screen has a real file to decode
        // from the "path" extra.
        File photo = new File(app().getFilesDir(), "bleed.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app(), ImageDetailsActivity.class).putExtra("path", photo.getAbsolutePath());
        ImageDetailsActivity details = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        ImageView shown = details.findViewById(R.id.iv_image_details);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // A width of 40 shows that the bitmap was decoded from the written file and not taken from
        // a placeholder.
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        details.findViewById(R.id.btn_remove_photo).performClick();
        assertTrue(details.isFinishing());
        // Remove ends the screen with result code 33 rather than RESULT_OK, and that is how the
        // caller tells a removal apart.
        assertEquals(33, shadowOf(details).getResultCode());
    }

    @Test
    public void siteKnownByNameOnlyIsShownOnItsSideAndReturnedWithIt() {
        // A selection built from the name alone has no side or point, so the screen has to work
        // out the side from "Lower Back".
        SelectBleedSiteActivity screen = open(new Intent(app(), SelectBleedSiteActivity.class)
                .putExtra("SelectedPart", new BodyPartSelection("Lower Back")));
        // The left-back image being visible shows that the screen switched to the side that holds
        // the named area.
        assertEquals(ImageView.VISIBLE, screen.findViewById(R.id.iv_back_left).getVisibility());
        tapImage((BodyMap) screen.findViewById(R.id.map_surface_left_back), 150, 260);
        BodyPartSelection picked = done(screen);
        assertEquals("Lower Back", picked.getAreaName());
        // The side in the result comes from the map that was tapped, here LEFT_BACK.
        assertEquals(BodyPosition.LEFT_BACK, picked.getPosition());
    }

    @Test
    public void siteClearedOnTheMapIsNotReturned() {
        SelectBleedSiteActivity screen = open();
        BodyMap map = screen.findViewById(R.id.map_surface_front);
        tapImage(map, 150, 110);
        // The neck's id is kept so the label can be moved back to it later while the head stays
        // the selected area.
        int neck = map.getSelectedArea().getId();
        tapImage(map, 150, 62);
        map.selectAreaById(neck);   // the label goes to the neck while the head stays selected
        tapImage(map, 150, 400);    // no area and no label of the selected one: the site is cleared
        assertEquals(screen.getString(R.string.select_bleed_site),
                ((TextView) screen.findViewById(R.id.txt_body_part)).getText().toString());
        // Done gives null and the screen stays open, so a cleared site can't be returned.
        assertNull(done(screen));
        assertFalse(screen.isFinishing());
    }
}
