/*
 * A serializable taxi rank filled by DataManager.getTaxiRanks; its coordinates are boxed Doubles,
 * so they stay null until set.
 */
package com.drararix.taxi.model;

import java.io.Serializable;

public class TaxiRank implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String place;
	protected Double latitude;
	protected Double longitude;

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		// For example, "Station (59.9,10.7)"; unset coordinates print as "null".
		return place + " (" + latitude + "," + longitude + ")";
	}
}
