/*
 * Finds treatment centres near a point and hands them to the map screen. The centre list is read
 * once from an asset into the static allLocations, which stays filled for the process. A ZIP
 * search geocodes on a worker thread and returns to the main thread. A near-me search uses the
 * newest last-known fix, asking for location permission first if needed. Both end in showClosest,
 * which ranks centres with ClosestLocationFinder and starts the map screen with the nearest ones,
 * the full list and the search point.
 */
package com.pelletix.hemo.resources;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelletix.hemo.R;
import com.pelletix.hemo.htclocator.GeoData;
import com.pelletix.hemo.htclocator.GeoLocation;
import com.pelletix.hemo.htclocator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import core.BaseActivity2;
import core.SessionManager;

/**
 * Entry of the treatment centre (HTC / local chapter) locator: loads every centre into
 * {@link #allLocations}, takes a ZIP code and country or the device's position, and opens the
 * list of the nearest centres.
 */
public class HTCLocationActivity extends BaseActivity2 {

    /** Asset holding every centre, a JSON array of HTCLocations' fields. */
    static final String LOCATIONS_ASSET = "htc_locations.json";
    /**
     * Request code that onRequestPermissionsResult matches to know the answer is for the near-me
     * search.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /** Every known centre; read by the map screen for its new searches. */
    public static ArrayList<HTCLocations> allLocations = new ArrayList<>();

    private EditText zipField;
    private EditText countryField;
    /**
     * Set only by a ZIP search, so it is null until the first one.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htc_location_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(R.string.title_htc_locator));
        setToolbar(toolbar);

        zipField = (EditText) findViewById(R.id.htc_zip);
        countryField = (EditText) findViewById(R.id.htc_country);
        // An empty country field is filled with the device locale's country name, which the
        // geocoder and the map screen receive.
        if (TextUtils.isEmpty(countryField.getText())) {
            countryField.setText(Locale.getDefault().getDisplayCountry());
        }

        // The list is static, so the asset is parsed only while the list is still empty. The
        // second check reports a read that found nothing.
        if (allLocations.isEmpty()) {
            allLocations = loadLocations(this);
        }
        if (allLocations.isEmpty()) {
            Toast.makeText(this, R.string.Location_Data_Unavailable, Toast.LENGTH_SHORT).show();
        }

        ((Button) findViewById(R.id.btn_htc_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByZip();
            }
        });
        ((Button) findViewById(R.id.btn_htc_my_location)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNearMe();
            }
        });
    }

    /** Reads every centre from the asset; an empty list if it is missing or unreadable. */
    static ArrayList<HTCLocations> loadLocations(Context context) {
        // optString gives an empty string for a missing field, and facility_type falls back to
        // "htc". Latitude and longitude are required: an item without them throws, the catch logs
        // it, and the centres read before it are returned.
        ArrayList<HTCLocations> locations = new ArrayList<>();
        try (InputStream in = context.getAssets().open(LOCATIONS_ASSET)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The asset is read whole in 8192-byte chunks and decoded as UTF-8 before JSON
            // parsing.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            JSONArray array = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                HTCLocations location = new HTCLocations();
                location.setName(item.optString("Name"));
                location.setAddress(item.optString("Address"));
                location.setPhone(item.optString("Phone"));
                location.setState(item.optString("State"));
                location.setFacility_type(item.optString("facility_type", "htc"));
                location.setFax(item.optString("fax"));
                location.setLatitude(item.getDouble("latitude"));
                location.setLongitude(item.getDouble("longitude"));
                location.setWebsite(item.optString("website"));
                location.setCountry(item.optString("country"));
                locations.add(location);
            }
        } catch (Exception e) {
            Log.e("HTCLocationActivity", "cannot read " + LOCATIONS_ASSET + ": " + e.getMessage());
        }
        return locations;
    }

    private void searchByZip() {
        final String zip = zipField.getText().toString().trim();
        final String country = countryField.getText().toString().trim();
        // An empty ZIP stops here, but the country may be empty.
        if (zip.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_valid_search_input, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SessionManager.isNetworkAvailable(this)) {
            // The platform geocoder needs the network.
            Toast.makeText(this, R.string.Network_Unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Geocoding blocks, so it runs on a new thread. The result is posted to a main-looper
        // handler because the dialog and the next screen must be touched on the main thread.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_htc_centers));
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HTCLocations point = GeoLocation.getLocationUsingZipCode(zip, country, HTCLocationActivity.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // getLocationUsingZipCode gives 0,0 when the code cannot be geocoded.
                        if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                            Toast.makeText(HTCLocationActivity.this, R.string.UnableToFetch_Geocode, Toast.LENGTH_SHORT).show();
                        } else {
                            // The ZIP goes along as the search key.
                            showClosest(point, zip, country);
                        }
                    }
                });
            }
        }).start();
    }

    private void searchNearMe() {
        // Either fine or coarse permission is enough. With neither, both are asked for and the
        // search resumes from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        Location best = null;
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // No new fix is requested: of the enabled providers' cached fixes, the most recent by
            // time wins. A SecurityException is treated like no fix.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            best = null;
        }
        if (best == null) {
            Toast.makeText(this, R.string.current_location_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        onLocationFetched(new GeoData(best.getLatitude(), best.getLongitude()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Any one granted permission retries the search. If all are denied, or the result is
            // empty because the request was cancelled, the unavailable message shows.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    searchNearMe();
                    return;
                }
            }
            Toast.makeText(this, R.string.current_location_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /** The device's position is known: list the centres near it. */
    public void onLocationFetched(GeoData geoData) {
        // The device position is wrapped as a centre named "Me" so that showClosest can take it
        // like a geocoded ZIP; no search key is passed.
        HTCLocations me = new HTCLocations();
        me.setName("Me");
        me.setLatitude(geoData.getLatitude());
        me.setLongitude(geoData.getLongitude());
        showClosest(me, null, countryField.getText().toString().trim());
    }

    /** Opens the result list for the centres nearest to center, or says there are none. */
    private void showClosest(HTCLocations center, String searchKey, String country) {
        ArrayList<HTCLocations> closest = new ArrayList<>();
        // ClosestLocationFinder keeps centres within 250 miles, at most 10, nearest first. It also
        // writes a distance into every non-null centre object of allLocations.
        ClosestLocationFinder.findClosestLocations(center.getLatitude(), center.getLongitude(), allLocations, closest);
        if (closest.isEmpty()) {
            Toast.makeText(this, R.string.no_htc_nearby, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putParcelableArrayListExtra("closePnts", closest);
        // The map screen gets the nearest centres, a copy of the full list for its own searches,
        // the search point and the country. searchkey is added only for a ZIP search.
        intent.putParcelableArrayListExtra("poidata", new ArrayList<>(allLocations));
        intent.putExtra("currentLocation", center);
        intent.putExtra("countrykey", country);
        if (!TextUtils.isEmpty(searchKey)) {
            intent.putExtra("searchkey", searchKey);
        }
        startActivity(intent);
    }

    private void dismissProgress() {
        // The dialog is null for near-me searches, and the isShowing test skips a dialog that is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that openInfoScreen does not take (it returns false) go to the default handling.
        return openInfoScreen(menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the screen is destroyed is closed first, so it does not
        // outlive its window.
        dismissProgress();
        super.onDestroy();
    }
}
