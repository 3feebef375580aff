/*
 * Stand-in for the host: android.location.Geocoder is a device service backed by a server that this host
 * lacks. Here it is a plain geocoder that answers the app's "<ZIP> , <country>" queries from a small table of
 * US ZIP codes shipped beside it (zip_places.csv: zip,country,latitude,longitude), and, as a geocoder does,
 * an empty list for anything it does not know.
 */
package com.pelletix.hemo.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder
{
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException
    {
        List<Address> found = new ArrayList<>();
        String[] query = locationName.split(",", 2);
        try (BufferedReader places = new BufferedReader(new InputStreamReader(
                ShadowGeocoder.class.getResourceAsStream("zip_places.csv"), StandardCharsets.UTF_8)))
        {
            for (String line = places.readLine(); line != null && found.size() < maxResults; line = places.readLine())
            {
                String[] place = line.split(",");
                if (query.length == 2 && place[0].equals(query[0].trim()) && place[1].equalsIgnoreCase(query[1].trim()))
                {
                    Address address = new Address(Locale.US);
                    address.setPostalCode(place[0]);
                    address.setCountryName(place[1]);
                    address.setLatitude(Double.parseDouble(place[2]));
                    address.setLongitude(Double.parseDouble(place[3]));
                    found.add(address);
                }
            }
        }
        return found;
    }
}
