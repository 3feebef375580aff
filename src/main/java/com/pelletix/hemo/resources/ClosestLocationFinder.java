package com.pelletix.hemo.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ranks treatment centres by their great-circle distance from a point.
 */
public class ClosestLocationFinder {

	/** Centres farther than this (in miles) from the point are not returned. */
	static final double MAX_DISTANCE_MILES = 250.0;
	/** At most this many centres are returned. */
	static final int MAX_RESULTS = 10;

	private static final double EARTH_RADIUS_MILES = 3958.8;

	private ClosestLocationFinder() {
	}

	/** Great-circle (haversine) distance in miles between two points given in degrees. */
	public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_MILES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Sets each source centre's distance from (lat, lng) and appends the nearest ones (within
	 * MAX_DISTANCE_MILES, at most MAX_RESULTS, nearest first) to out. A null or empty source adds
	 * nothing. Returns the number of centres added.
	 */
	public static int findClosestLocations(double lat, double lng, List<HTCLocations> source, ArrayList<HTCLocations> out) {
		if (source == null || source.isEmpty() || out == null) {
			return 0;
		}
		ArrayList<HTCLocations> inRange = new ArrayList<>();
		for (HTCLocations location : new ArrayList<>(source)) {
			if (location == null) {
				continue;
			}
			double distance = distanceMiles(lat, lng, location.getLatitude(), location.getLongitude());
			location.setDistance(distance);
			if (distance <= MAX_DISTANCE_MILES) {
				inRange.add(location);
			}
		}
		Collections.sort(inRange, new Comparator<HTCLocations>() {
			@Override
			public int compare(HTCLocations a, HTCLocations b) {
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
		int count = Math.min(MAX_RESULTS, inRange.size());
		out.addAll(inRange.subList(0, count));
		return count;
	}
}
