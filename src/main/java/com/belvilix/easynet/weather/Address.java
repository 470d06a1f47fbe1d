package com.belvilix.easynet.weather;

import java.io.Serializable;

/**
 * A located place: coordinates and, when the geocoder knows it, the city.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public String city;

	public Address(double latitude, double longitude, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	public String getLog() {
		return "city=" + city + " latitude=" + latitude + " longitude=" + longitude;
	}
}
