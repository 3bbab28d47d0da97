/*
 * A serializable holder for one flight's details, set and read through plain accessors with no
 * checks or conversions; fields left unset stay null or false.
 */
package com.drararix.taxi.model;

import java.io.Serializable;
import java.util.Date;

public class FlightInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String airport;
	private String airline;
	private Date scheduledTime;
	private String flightId;
	private boolean isArrival;
	private boolean isDomestic;
	private boolean hasLuggage;
	private String uniqueId;

	public FlightInfo() {

	}

	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public String getAirport() {
		return airport;
	}

	public void setAirport(String airport) {
		this.airport = airport;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	/**
	 * The Date is stored as given, so later changes to the caller's Date object show through here.
	 */
	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getFlightId() {
		return flightId;
	}

	public void setFlightId(String flightId) {
		this.flightId = flightId;
	}

	public boolean isArrival() {
		return isArrival;
	}

	public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	public boolean isDomestic() {
		return isDomestic;
	}

	public void setDomestic(boolean isDomestic) {
		this.isDomestic = isDomestic;
	}

	public boolean hasLuggage() {
		return hasLuggage;
	}

	public void setHasLuggage(boolean hasLuggage) {
		this.hasLuggage = hasLuggage;
	}

}
