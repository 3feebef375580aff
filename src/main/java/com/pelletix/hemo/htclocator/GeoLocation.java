/*
 * Holds location-listener state in a single lazily created instance and offers a static helper
 * that turns a postal code and country name into coordinates through the platform Geocoder. When a
 * fix arrives, the listener always stores it. It acts on the fix only while the timer field is
 * set, which marks a request as still waiting. In that case it cancels and clears the timer and
 * then detaches the listener through stopListener.
 */
package com.pelletix.hemo.htclocator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.pelletix.hemo.resources.HTCLocationActivity;
import com.pelletix.hemo.resources.HTCLocations;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

@Keep
public class GeoLocation {

	/**
	 * Set on the first getInstance call. Because getInstance is synchronized, concurrent first
	 * calls still share one object.
	 */
	private static GeoLocation instance;
	private Timer timer = null;
	private final LocationListener mLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			mCurrentLocation = location;
			// A fix that arrives with no pending timer is kept in mCurrentLocation but not acted
			// on, so later fixes after a request has finished do nothing more.
			if (mCurrentLocation == null || timer == null) return;
			timer.cancel();
			// Clearing the timer before stopListener means stopListener's own timer check sees
			// null and skips a second cancel.
			timer = null;
			stopListener();
			if (htcLocationInstance != null) {
				htcLocationInstance.onLocationFetched(new GeoData(location.getLatitude(), location.getLongitude()));
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

	};
	private LocationManager mLocationManager = null;
	private final HTCLocationActivity htcLocationInstance = null;
	private Location mCurrentLocation = null;

	private GeoLocation() {
	}

	private static HashMap<String, String> getISOCountries() {
		HashMap<String, String> map = new HashMap<>();
		String[] isoCountries = Locale.getISOCountries();
		for (String countryCode : isoCountries) {
			Locale country = new Locale("", countryCode);
			map.put(country.getDisplayCountry(), country.getCountry());
		}
		return map;
	}

	/**
	 * Get instance
	 *
	 * @return an instance.
	 */
	public static synchronized GeoLocation getInstance() {
		if (instance == null) {
			instance = new GeoLocation();
		}
		return instance;
	}

	/**
	 * Builds the query as "<zip> , <country>", e.g. "10001 , United States", and asks for at most
	 * one match. Any exception, including get(0) on an empty result list, is swallowed. In that
	 * case the setters are never called and a fresh HTCLocations is returned.
	 */
	public static HTCLocations getLocationUsingZipCode(String zipcode, String countryName, Context context) {
		List<Address> addresses;
		Geocoder geocoder = new Geocoder(context);
		HTCLocations htcLocations = new HTCLocations();
		try {
			addresses = geocoder.getFromLocationName(zipcode + " , " + countryName, 1);
			Address address = addresses.get(0);

			htcLocations.setLatitude(address.getLatitude());
			htcLocations.setLongitude(address.getLongitude());

		} catch (Exception e) {

		}

		return htcLocations;
	}

	/**
	 * Removes updates and drops the manager reference, so a repeated call skips the manager. The
	 * timer is cancelled again whenever one is set.
	 */
	private void stopListener() {

		if (null != mLocationManager) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
		if (timer != null) timer.cancel();
	}
}
