/*
 * A serializable taxi, filled by DataManager.toTaxi: its name, the uri that DataManager.getTaxi
 * fetches to refresh it, and its position in degrees.
 */
package com.drararix.taxi.model;

import java.io.Serializable;

public class Taxi implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String uri;
	protected double latitude;
	protected double longitude;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
