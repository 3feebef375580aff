/*
 * Wraps a GeoData coordinate pair so it can travel in a Parcel. writeToParcel writes latitude and
 * then longitude as doubles, and the private constructor, reached through CREATOR, reads them
 * back. The getters delegate to the wrapped GeoData.
 */
package com.pelletix.hemo.htclocator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class GeoParcelableData implements Parcelable {

	public static final Creator<GeoParcelableData> CREATOR = new Creator<GeoParcelableData>() {
		public GeoParcelableData createFromParcel(Parcel source) {
			return new GeoParcelableData(source);
		}

		public GeoParcelableData[] newArray(int size) {
			return new GeoParcelableData[size];
		}
	};
	private final GeoData mGeoData;

	private GeoParcelableData(Parcel source) {
		// The read order must match writeToParcel, or latitude and longitude would be swapped.
		double lat = source.readDouble();
		double lng = source.readDouble();
		mGeoData = new GeoData(lat, lng);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public double getLatitude() {
		return mGeoData.getLatitude();
	}

	public double getLongitude() {
		return mGeoData.getLongitude();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mGeoData.getLatitude());
		dest.writeDouble(mGeoData.getLongitude());
	}
}
