/*
 * Drives the treatment-centre search under Robolectric: a ZIP code typed into HTCLocationActivity
 * leads to MainActivity's result list. The list, the detail card, the dial intent and the map
 * screen are then checked against the expected centres. The map test also taps markers, opens a
 * detail, searches a second ZIP from the map's own box and feeds a place back as an activity
 * result. Every wait polls the main looper in 10 ms steps up to 200 times, so a hang fails after
 * about two seconds.
 */
package com.pelletix.hemo.resources;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.htclocator.HTCLocationsOnMap;
import com.pelletix.hemo.htclocator.MainActivity;
import com.pelletix.hemo.htclocator.POIDetailDescription;
import com.pelletix.hemo.shadows.MapSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HTCLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Types the ZIP code, searches, and waits (bounded) for the geocoding thread's answer. */
    private HTCLocationActivity search(String zip) throws InterruptedException {
        HTCLocationActivity screen = Robolectric.buildActivity(HTCLocationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.htc_zip)).setText(zip);
        ((EditText) screen.findViewById(R.id.htc_country)).setText("United States");
        // Cleared so that the loop below stops only on a toast from this search, not on one shown
        // earlier.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_htc_search).performClick();
        // Ends when an activity has been started (success) or a toast appears (failure), or after
        // 200 rounds; peek leaves the intent queued for the caller to take.
        for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            // Idling runs whatever the background work has posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void zipCodeListsTheNearestCentresInOrder() throws Exception {
        // The intent that opened the result list also carries the results that MainActivity is
        // built from.
        Intent results = shadowOf(search("10001")).getNextStartedActivity();

        MainActivity list = Robolectric.buildActivity(MainActivity.class, results).setup().get();
        ListView rows = list.findViewById(R.id.htc_results);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(((HTCLocations) rows.getItemAtPosition(i)).getName());
        }
        // within 250 miles of the ZIP code, nearest first
        assertEquals(List.of("Hemophilia Chapter of New York", "New York Hemophilia Treatment Center",
                "Philadelphia Hemophilia Program", "New England Hemophilia Chapter", "Boston Hemophilia Treatment Center"), names);

        // populateItems creates the row views, so getChildAt returns a real row to click.
        shadowOf(rows).populateItems();
        // Position 1 is the second-nearest centre, New York Hemophilia Treatment Center, whose
        // number the detail intent must carry.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(POIDetailDescription.class.getName(), detail.getComponent().getClassName());
        assertEquals("212-555-0103", detail.getStringExtra("number"));
        POIDetailDescription card = Robolectric.buildActivity(POIDetailDescription.class, detail).setup().get();
        card.findViewById(R.id.poi_detail_call).performClick();
        assertEquals("tel:212-555-0103", shadowOf(card).getNextStartedActivity().getDataString());

        // Choosing the map item must hand all five listed centres to HTCLocationsOnMap under
        // closePnts.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(HTCLocationsOnMap.class.getName(), map.getComponent().getClassName());
        assertEquals(5, map.getParcelableArrayListExtra("closePnts").size());
    }

    /**
     * Keeps the order in which the surface returns its markers, so the assertions also check the
     * marker order.
     */
    private static List<String> titles(MapSurface surface) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : surface.markers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void mapShowsTheCentresOpensOneAndSearchesAgain() throws Exception {
        Intent results = shadowOf(search("10001")).getNextStartedActivity();
        // The result intent is pointed at the map screen, so the map starts with the same extras
        // the list received.
        HTCLocationsOnMap screen = Robolectric.buildActivity(HTCLocationsOnMap.class, results.setClass(app, HTCLocationsOnMap.class)).setup().get();
        // The map fragment's view is cast to MapSurface, whose markers and child views the checks
        // read directly.
        MapSurface surface = (MapSurface) screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The first marker, Me, is the searched position; the five centres follow, nearest first.
        List<String> nearNewYork = List.of("Me", "Hemophilia Chapter of New York", "New York Hemophilia Treatment Center",
                "Philadelphia Hemophilia Program", "New England Hemophilia Chapter", "Boston Hemophilia Treatment Center");
        assertEquals(nearNewYork, titles(surface));

        surface.tap(surface.markers().get(0));
        assertEquals(0, surface.getChildCount()); // the own position opens no info window
        // Index 3 is the Philadelphia centre, counting Me as index 0.
        surface.tap(surface.markers().get(3));
        View window = surface.getChildAt(0);
        assertEquals("Philadelphia Hemophilia Program", ((TextView) window.findViewById(R.id.poiName)).getText().toString());
        // Clicking the open info window must start the detail card for that marker's centre.
        window.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(POIDetailDescription.class.getName(), detail.getComponent().getClassName());
        assertEquals("Philadelphia Hemophilia Program", detail.getStringExtra("name"));
        assertEquals("htc", detail.getStringExtra("facilitytype"));
        assertEquals(39.9496, ((HTCLocations) detail.getParcelableExtra("locator_location")).getLatitude(), 1e-9);

        EditText box = screen.findViewById(R.id.searchAddress);
        box.setText("60611");
        // Enter starts a new search; the loop waits until at least three markers are drawn, Me
        // plus the two Chicago centres.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        for (int i = 0; i < 200 && surface.markers().size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Me", "Chicago Comprehensive Hemophilia Center", "Bleeding Disorders Chapter of Illinois"), titles(surface));
        assertEquals(0, surface.getChildCount()); // the new search closed the info window

        // a place picked on another screen replaces all the markers
        shadowOf(screen).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("selectedPnts", (HTCLocations) results.getParcelableExtra("currentLocation")));
        for (int i = 0; i < 200 && surface.markers().size() < nearNewYork.size(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(nearNewYork, titles(surface));
    }

    @Test
    public void zipCodeThatCannotBeFoundIsSaid() throws Exception {
        // 00000 gets no geocoding answer here, so the search loop ends on the toast instead of a
        // started activity.
        HTCLocationActivity screen = search("00000");
        assertEquals(app.getString(R.string.UnableToFetch_Geocode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
