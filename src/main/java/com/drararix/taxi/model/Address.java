/*
 * A serializable address with its position, filled from and written back to the central's JSON by
 * DataManager; besides its getters and setters it builds the text shown to the user.
 */
package com.drararix.taxi.model;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String street;
	protected String streetNo;
	protected String postalCode;
	protected String postalPlace;
	protected String municipalityCode;
	protected String alternativeName;
	/**
	 * Starts as OTHER, so DataManager.toJson can read a type code even when none was ever set.
	 */
	protected AddressType addressType = AddressType.OTHER;
	protected String uri;
	protected double latitude;
	protected double longitude;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNo() {
		return streetNo;
	}

	public void setStreetNo(String streetNo) {
		this.streetNo = streetNo;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalPlace() {
		return postalPlace;
	}

	public void setPostalPlace(String postalPlace) {
		this.postalPlace = postalPlace;
	}

	public String getMunicipalityCode() {
		return municipalityCode;
	}

	public void setMunicipalityCode(String municipalityCode) {
		this.municipalityCode = municipalityCode;
	}

	public String getAlternativeName() {
		return alternativeName;
	}

	public void setAlternativeName(String alternativeName) {
		this.alternativeName = alternativeName;
	}

	public AddressType getAddressType() {
		return addressType;
	}

	public void setAddressType(AddressType addressType) {
		this.addressType = addressType;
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

	/**
	 * "Storgata 5", or the street alone when it has no number.
	 */
	public String getStreetAndNumber() {
		// A null number and an empty one are treated alike, so no trailing space is added.
		return streetNo != null && !"".equals(streetNo) ? street + " " + streetNo : street;
	}

	@Override
	public String toString() {
		// For example, "Storgata 5, 1234 Town"; a null postal code or place is printed as "null"
		// by string concatenation.
		return getStreetAndNumber() + ", " + postalCode + " " + postalPlace;
	}
}
