/*
 * Holds one taxi order: its state, times, distance, fare, address, assigned taxi and optional
 * flight details. Pickup time is stored as whole seconds since the epoch and converted to and from
 * Date in the accessors. isActive is derived from the state, and clone gives a shallow copy.
 */
package com.drararix.taxi.model;

import java.io.Serializable;
import java.util.Date;

public class Order implements Cloneable, Serializable {
	private static final long serialVersionUID = 2706086680818077977L;

	protected int id;
	protected String deviceId;
	/**
	 * New orders start as CREATED.
	 */
	protected OrderState orderState = OrderState.CREATED;
	protected long pickupTime;
	protected long startTime;
	protected long endTime;
	protected double distance;
	protected double fare;
	protected Address address;
	protected Taxi assignedTaxi;
	protected String uri;
	protected String customer;
	private FlightInfo flight;
	private String referenceNumber;

	private String name;

	public Integer getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Stores seconds: milliseconds are divided by 1000 and any fraction is dropped, so 1500 ms
	 * becomes 1. A null date stores 0.
	 */
	public void setPickupTime(Date pickupTime) {
		if (pickupTime == null) {
			this.pickupTime = 0;
		} else {
			this.pickupTime = pickupTime.getTime() / 1000;
		}

	}

	/**
	 * Takes a value already in seconds, with no conversion.
	 */
	public void setPickupTime(long pickupTime) {
		this.pickupTime = pickupTime;
	}

	public long getPickupTime() {
		return pickupTime;
	}

	/**
	 * Multiplies back to milliseconds, so a stored 1 gives 1000 ms; a stored 0 gives the epoch
	 * rather than null.
	 */
	public Date getPickupTimeAsDate() {
		return new Date(pickupTime * 1000);
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getFare() {
		return fare;
	}

	public void setFare(double fare) {
		this.fare = fare;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAssignedTaxi(Taxi assignedTaxi) {
		this.assignedTaxi = assignedTaxi;
	}

	public Taxi getAssignedTaxi() {
		return this.assignedTaxi;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return this.uri;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getCustomer() {
		return this.customer;
	}

	public OrderState getOrderState() {
		return this.orderState;
	}

	public void setOrderState(OrderState orderState) {
		this.orderState = orderState;
	}

	public String toString() {
		StringBuilder orderAsString = new StringBuilder("Order(");
		// Includes only the id, state, pickup time in seconds, address and uri.
		orderAsString.append("id:").append(this.id).append(",").append("state:").append(this.orderState).append(",")
				.append("pickupTime:").append(this.pickupTime).append(",").append("address:").append(this.address)
				.append(",").append("uri:").append(this.uri).append(")");
		return orderAsString.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields one by one, so the copy shares the same Address, Taxi and
		// FlightInfo objects.
		return super.clone();
	}

	public boolean isActive() {
		// True for every state except COMPLETED and DELETED, so UNKNOWN and REJECTED orders count
		// as active.
		return this.orderState != OrderState.COMPLETED && this.orderState != OrderState.DELETED;
	}

	public FlightInfo getFlight() {
		return flight;
	}

	public void setFlight(FlightInfo flight) {
		this.flight = flight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

}
