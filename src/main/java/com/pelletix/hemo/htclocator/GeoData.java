package com.pelletix.hemo.htclocator;

import androidx.annotation.Keep;

/**
 * A latitude/longitude pair, e.g. a device fix or a geocoded search point.
 */
@Keep
public class GeoData {

	private final double latitude;
	private final double longitude;

	public GeoData(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
