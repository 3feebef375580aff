/*
 * A parcelable value object for one facility location. It holds address and contact strings, a
 * facility type, coordinates, a distance and a country. Instances are either built empty and
 * filled through the setters, or rebuilt from a Parcel through CREATOR. The write order and the
 * read order must match field for field. @Keep stops code shrinking from removing or renaming the
 * class and its members.
 */
package com.pelletix.hemo.resources;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class HTCLocations implements Parcelable {

    private String Address;
    private String Name;
    private String Phone;
    private String State;

    /**
     * The only field without private access, so code in the same package can read or set distance
     * directly as well as through the accessors.
     */
    double distance ;
    private String facility_type;
    private String fax;
    private double latitude;
    private double longitude;
    private String website;
    private String country;

    public HTCLocations() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: four strings, distance, three
     * strings, latitude, longitude, then two strings. A new field must go at the same position in
     * both methods, or every later value is read from the wrong slot.
     */
    public HTCLocations(Parcel in) {
    	Address = in.readString();
        Name = in.readString();
        Phone = in.readString();
        State = in.readString();
        distance = in.readDouble();
        facility_type = in.readString();
        fax = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        website = in.readString();
        country = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and doubles, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, and the matching readString returns null, so unset
        // string fields survive the round trip.
        dest.writeString(Address);
        dest.writeString(Name);
        dest.writeString(Phone);
        dest.writeString(State);
        dest.writeDouble(distance);
        dest.writeString(facility_type);
        dest.writeString(fax);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(website);
        dest.writeString(country);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single instances and typed arrays when a
     * parcel is read.
     */
    public static final Creator<HTCLocations> CREATOR = new Creator<HTCLocations>() {
        public HTCLocations createFromParcel(Parcel in) {
            return new HTCLocations(in);
        }

        public HTCLocations[] newArray(int size) {
            return new HTCLocations[size];
        }
    };

    public String getAddress() { return Address; }
    public String getCountry() { return country; }
    public double getDistance() { return distance; }
    public String getFacility_type() { return facility_type; }
    public String getFax() { return fax; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getName() { return Name; }
    public String getPhone() { return Phone; }
    public String getState() { return State; }
    public String getWebsite() { return website; }

    public void setAddress(String Address) { this.Address = Address; }
    public void setCountry(String country) { this.country = country; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setFacility_type(String facility_type) { this.facility_type = facility_type; }
    public void setFax(String fax) { this.fax = fax; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setName(String Name) { this.Name = Name; }
    public void setPhone(String Phone) { this.Phone = Phone; }
    public void setState(String State) { this.State = State; }
    public void setWebsite(String website) { this.website = website; }

	/**
	 * Lists all eleven fields in declaration order, which is useful when logging a parcel round
	 * trip.
	 */
	@Override
	public String toString() {
		return "HTCLocations [Address=" + Address + ", Name=" + Name
				+ ", Phone=" + Phone + ", State=" + State + ", distance="
				+ distance + ", facility_type=" + facility_type + ", fax="
				+ fax + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", website=" + website + ", country=" + country + "]";
	}
}
