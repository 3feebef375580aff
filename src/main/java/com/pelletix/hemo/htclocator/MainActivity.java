/*
 * Lists treatment centres passed in the launching intent, and lets the user open one in the detail
 * screen or switch to the map. readExtras copies the extras into fields on creation and on every
 * new intent. The inner adapter reads closestPoints directly, so replacing that list and notifying
 * the adapter is what updates the rows. The menu's map item forwards the same extras, adding
 * searchkey only when it has text.
 */
package com.pelletix.hemo.htclocator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.HTCLocations;

import java.util.ArrayList;
import java.util.Locale;

import core.BaseActivity2;

/**
 * The treatment centres nearest to a search point, as a list; the menu switches to the map.
 * Extras (also those it hands to the map): closePnts, poidata, currentLocation, countrykey,
 * searchkey.
 */
public class MainActivity extends BaseActivity2 {

    /**
     * Never null after readExtras: a missing extra becomes an empty list, so the count is 0 and
     * the empty view shows.
     */
    private ArrayList<HTCLocations> closestPoints = new ArrayList<>();
    /**
     * May be null when the extra is missing; it is forwarded to the map as it is.
     */
    private ArrayList<HTCLocations> poiData;
    private HTCLocations currentLocation;
    private String searchKey;
    private String countryKey;
    private ResultAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htc_results_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(R.string.title_htc_results));
        setToolbar(toolbar);

        ListView list = (ListView) findViewById(R.id.htc_results);
        list.setEmptyView(findViewById(R.id.htc_results_empty));
        adapter = new ResultAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(closestPoints.get(position));
            }
        });
        // Must come after the adapter is created, since readExtras calls notifyDataSetChanged on
        // it.
        readExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the extras now shown.
        setIntent(intent);
        readExtras(intent);
    }

    private void readExtras(Intent intent) {
        ArrayList<HTCLocations> points = intent.getParcelableArrayListExtra("closePnts");
        closestPoints = points != null ? points : new ArrayList<HTCLocations>();
        poiData = intent.getParcelableArrayListExtra("poidata");
        currentLocation = intent.getParcelableExtra("currentLocation");
        searchKey = intent.getStringExtra("searchkey");
        countryKey = intent.getStringExtra("countrykey");
        // The adapter holds no copy of the data, so this call is what makes the list show the new
        // closestPoints.
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the name, phone, address, type and a position with latitude and longitude go to the
     * detail screen, plus the search point, which may be null.
     */
    private void showDetails(HTCLocations centre) {
        Intent details = new Intent(this, POIDetailDescription.class);
        details.putExtra("name", centre.getName());
        details.putExtra("number", centre.getPhone());
        details.putExtra("address", centre.getAddress());
        details.putExtra("facilitytype", centre.getFacility_type());
        details.putExtra("current_location", currentLocation);
        // A fresh object carries just the coordinates, leaving the centre's other fields out of
        // this extra.
        HTCLocations position = new HTCLocations();
        position.setLatitude(centre.getLatitude());
        position.setLongitude(centre.getLongitude());
        details.putExtra("locator_location", position);
        startActivity(details);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.htc_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.map:
                intent = new Intent(this, HTCLocationsOnMap.class);
                intent.putParcelableArrayListExtra("closePnts", closestPoints);
                intent.putParcelableArrayListExtra("poidata", poiData);
                intent.putExtra("currentLocation", currentLocation);
                intent.putExtra("countrykey", countryKey);
                // A missing or empty search key is left out rather than sent as an extra.
                if (searchKey != null && !searchKey.isEmpty()) {
                    intent.putExtra("searchkey", searchKey);
                }
                startActivity(intent);
                return true;
        }
        // Items other than map go to openInfoScreen first; the default handling runs only if that
        // returns false.
        return openInfoScreen(item) || super.onOptionsItemSelected(item);
    }

    class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return closestPoints.size();
        }

        @Override
        public Object getItem(int position) {
            return closestPoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in place; a new one is inflated only when none is given.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(MainActivity.this).inflate(R.layout.htc_result_row, parent, false);
            // The distance is formatted with Locale.US, so its decimal separator is always a dot.
            // A facility type of chapter, in any letter case, picks the chapter icon.
            HTCLocations centre = closestPoints.get(position);
            ((TextView) row.findViewById(R.id.htc_row_name)).setText(centre.getName());
            ((TextView) row.findViewById(R.id.htc_row_address)).setText(centre.getAddress());
            ((TextView) row.findViewById(R.id.htc_row_distance)).setText(
                    String.format(Locale.US, getString(R.string.htc_distance_miles), centre.getDistance()));
            ((ImageView) row.findViewById(R.id.htc_row_icon)).setImageResource(
                    "chapter".equalsIgnoreCase(centre.getFacility_type()) ? R.drawable.htc_lc : R.drawable.htc_htc);
            return row;
        }
    }
}
