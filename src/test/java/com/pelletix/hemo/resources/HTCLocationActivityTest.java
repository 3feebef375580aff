package com.pelletix.hemo.resources;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.htclocator.HTCLocationsOnMap;
import com.pelletix.hemo.htclocator.MainActivity;
import com.pelletix.hemo.htclocator.POIDetailDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZipGeocoder.class)
public class HTCLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Types the ZIP code, searches, and waits (bounded) for the geocoding thread's answer. */
    private HTCLocationActivity search(String zip) throws InterruptedException {
        HTCLocationActivity screen = Robolectric.buildActivity(HTCLocationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.htc_zip)).setText(zip);
        ((EditText) screen.findViewById(R.id.htc_country)).setText("United States");
        ShadowToast.reset();
        screen.findViewById(R.id.btn_htc_search).performClick();
        for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void zipCodeListsTheNearestCentresInOrder() throws Exception {
        ZipGeocoder.PLACES.put("10001 , United States", new double[]{40.7506, -73.9972});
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

        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(POIDetailDescription.class.getName(), detail.getComponent().getClassName());
        assertEquals("212-555-0103", detail.getStringExtra("number"));
        POIDetailDescription card = Robolectric.buildActivity(POIDetailDescription.class, detail).setup().get();
        card.findViewById(R.id.poi_detail_call).performClick();
        assertEquals("tel:212-555-0103", shadowOf(card).getNextStartedActivity().getDataString());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(HTCLocationsOnMap.class.getName(), map.getComponent().getClassName());
        assertEquals(5, map.getParcelableArrayListExtra("closePnts").size());
    }

    @Test
    public void zipCodeThatCannotBeFoundIsSaid() throws Exception {
        HTCLocationActivity screen = search("00000");
        assertEquals(app.getString(R.string.UnableToFetch_Geocode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
