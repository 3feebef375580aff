/*
 * Fills a detail screen for one centre from the intent extras and wires two buttons. One opens the
 * dialer with the phone number, and the other opens a maps route built by directionsUri. Each
 * button is hidden when its data is missing, so the user can tap it only when the extra it needs
 * exists.
 */
package com.pelletix.hemo.htclocator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.HTCLocations;

import java.util.Locale;

import core.BaseActivity2;

/**
 * One treatment centre: name, kind, address and phone, with buttons to dial it and to get
 * directions from the search point. Extras: name, number, address, facilitytype,
 * current_location (may be absent), locator_location (the centre's position).
 */
public class POIDetailDescription extends BaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(R.string.title_htc_detail));
        setToolbar(toolbar);

        Intent intent = getIntent();
        final String phone = intent.getStringExtra("number");
        String facilityType = intent.getStringExtra("facilitytype");
        // May be null; directionsUri then leaves the origin out.
        final HTCLocations from = intent.getParcelableExtra("current_location");
        final HTCLocations to = intent.getParcelableExtra("locator_location");

        ((TextView) findViewById(R.id.poi_detail_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.poi_detail_address)).setText(intent.getStringExtra("address"));
        ((TextView) findViewById(R.id.poi_detail_phone)).setText(phone);
        // The type match ignores letter case, and any other value, null included, shows the
        // treatment-centre icon and label.
        boolean chapter = "chapter".equalsIgnoreCase(facilityType);
        ((ImageView) findViewById(R.id.poi_detail_icon)).setImageResource(chapter ? R.drawable.htc_lc : R.drawable.htc_htc);
        ((TextView) findViewById(R.id.poi_detail_type)).setText(chapter ? R.string.htc_type_chapter : R.string.htc_type_htc);

        Button call = (Button) findViewById(R.id.poi_detail_call);
        // A missing or empty number hides the button; the listener below is still set, but the
        // hidden button cannot be tapped.
        if (TextUtils.isEmpty(phone)) {
            call.setVisibility(View.GONE);
        }
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialer opens with the number filled in; the user places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
            }
        });

        Button directions = (Button) findViewById(R.id.poi_detail_directions);
        // directionsUri reads the destination's coordinates, so the button is hidden when that
        // extra is absent.
        if (to == null) {
            directions.setVisibility(View.GONE);
        }
        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, directionsUri(from, to)));
            }
        });
    }

    /** A maps route from the search point (if known) to the centre. */
    static Uri directionsUri(HTCLocations from, HTCLocations to) {
        // The destination is always appended, so to must not be null; the origin is appended only
        // when from is known.
        StringBuilder url = new StringBuilder("https://www.google.com/maps/dir/?api=1");
        if (from != null) {
            // %f with Locale.US gives six decimals and a dot separator: a latitude of 40.5 and a
            // longitude of -74.25 become 40.500000,-74.250000.
            url.append("&origin=").append(String.format(Locale.US, "%f,%f", from.getLatitude(), from.getLongitude()));
        }
        url.append("&destination=").append(String.format(Locale.US, "%f,%f", to.getLatitude(), to.getLongitude()));
        return Uri.parse(url.toString());
    }
}
