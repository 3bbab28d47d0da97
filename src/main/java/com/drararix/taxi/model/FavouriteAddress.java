/*
 * An Address with a stored id and an optional user-chosen name.
 */
package com.drararix.taxi.model;

public class FavouriteAddress extends Address {

	protected int id;
	protected String name;

	public FavouriteAddress() {

	}

	/**
	 * Copies the address fields listed below one by one; id stays 0 and name stays null.
	 */
	public FavouriteAddress(Address address) {
		this.street = address.getStreet();
		this.streetNo = address.getStreetNo();
		this.postalCode = address.getPostalCode();
		this.postalPlace = address.getPostalPlace();
		this.municipalityCode = address.getMunicipalityCode();
		this.alternativeName = address.getAlternativeName();
		this.addressType = address.getAddressType();
		this.uri = address.getUri();
		this.latitude = address.getLatitude();
		this.longitude = address.getLongitude();
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		// Falls back to the street and number when the name is null or empty; toString shows the
		// same text.
		return hasName() ? name : getStreetAndNumber();
	}

	public boolean hasName() {
		return this.name != null && !"".equals(this.name);
	}

	@Override
	public String toString() {
		return getName();
	}
}
