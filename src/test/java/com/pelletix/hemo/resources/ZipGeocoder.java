package com.pelletix.hemo.resources;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The device's geocoder for the tests: answers the places a test puts in PLACES (query -> lat, lng). */
@Implements(Geocoder.class)
public class ZipGeocoder {
    static final Map<String, double[]> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        double[] place = PLACES.get(locationName);
        if (place != null) {
            Address address = new Address(Locale.US);
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
