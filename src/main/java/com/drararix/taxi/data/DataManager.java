/*
 * Talks to the taxi central at Constants.URL_SERVER plus a per-central id. Each public method
 * builds a URL, sends one request through request, and either turns the JSON answer into model
 * objects (Address, TaxiRank, Taxi, GeoPoint) or fills in the Order it was given. Network
 * failures, any status other than 200, and answers with missing or mistyped keys all reach the
 * caller as DataException. updateOrder, cancelOrder and sendReceipt address the order by the uri
 * that placeOrder copies from the central's answer, so an order must be placed before those calls.
 * getInstance keeps one instance per central id.
 */
package com.drararix.taxi.data;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.AddressType;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.model.Taxi;
import com.drararix.taxi.model.TaxiRank;
import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the taxi central: one HTTP request per method, JSON both ways. Whatever
 * goes wrong on the way becomes a DataException.
 */
public class DataManager {

	private static final Logger logger = Logger.getLogger(DataManager.class.getName(), Constants.LOG_LEVEL);

	/**
	 * Value in milliseconds, used both for connecting and for each read, so each wait lasts at
	 * most 15 s.
	 */
	protected static final int TIMEOUT = 15000;

	/**
	 * A plain HashMap, read and written only inside the synchronized getInstance.
	 */
	private static final Map<String, DataManager> instances = new HashMap<String, DataManager>();

	protected String baseUrl;

	protected DataManager(String taxiCentralId) {
		// For example, id "abc" gives URL_SERVER + "/abc"; every request path is appended to this.
		baseUrl = Constants.URL_SERVER + "/" + taxiCentralId;
	}

	/**
	 * Creates the instance on first use; synchronized so that two threads asking for the same id
	 * share one instance.
	 */
	public static synchronized DataManager getInstance(String taxiCentralId) {
		DataManager dataManager = instances.get(taxiCentralId);
		if (dataManager == null) {
			dataManager = new DataManager(taxiCentralId);
			instances.put(taxiCentralId, dataManager);
		}
		return dataManager;
	}

	public List<Address> getAddresses(String query) throws DataException {
		// The query is URL-encoded, so "Storgata 5" travels as "Storgata+5" and an "&" in it can't
		// split the parameters.
		return getAddressList(baseUrl + "/addresses?query=" + encode(query));
	}

	/**
	 * The address nearest to the point, or null when the central knows none near it.
	 */
	public Address getAddress(double latitude, double longitude) throws DataException {
		List<Address> addresses = getAddressList(baseUrl + "/addresses?latitude=" + latitude + "&longitude=" + longitude);
		// The first entry of the central's list is taken; an empty list gives null rather than an
		// exception.
		return addresses.isEmpty() ? null : addresses.get(0);
	}

	public List<String> getWhitelistedPostalCodes() throws DataException {
		try {
			// A missing "postalCodes" key, or an entry that is not a string, ends in the catch as
			// a DataException.
			JSONArray array = request("GET", baseUrl + "/postalcodes", null).getJSONArray("postalCodes");
			List<String> postalCodes = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				postalCodes.add(array.getString(i));
			}
			return postalCodes;
		} catch (JSONException e) {
			throw new DataException("Could not read the postal codes.", e);
		}
	}

	public boolean isNowInARestrictedTimePeriod() throws DataException {
		try {
			// Uses the same endpoint as getRestrictedArea but reads only the "now" flag; calling
			// both makes two requests.
			return request("GET", baseUrl + "/restrictedarea", null).getBoolean("now");
		} catch (JSONException e) {
			throw new DataException("Could not read the restricted hours.", e);
		}
	}

	public List<GeoPoint> getRestrictedArea() throws DataException {
		try {
			JSONArray array = request("GET", baseUrl + "/restrictedarea", null).getJSONArray("area");
			List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject point = array.getJSONObject(i);
				// Converts degrees to GeoPoint microdegrees with rounding: 59.912345 becomes
				// 59912345.
				geoPoints.add(new GeoPoint((int) Math.round(point.getDouble("latitude") * 1E6),
						(int) Math.round(point.getDouble("longitude") * 1E6)));
			}
			return geoPoints;
		} catch (JSONException e) {
			throw new DataException("Could not read the restricted area.", e);
		}
	}

	public List<TaxiRank> getTaxiRanks() throws DataException {
		try {
			// Every entry needs place, latitude and longitude; one missing key fails the whole
			// list.
			JSONArray array = request("GET", baseUrl + "/taxiranks", null).getJSONArray("taxiRanks");
			List<TaxiRank> taxiRanks = new ArrayList<TaxiRank>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				TaxiRank taxiRank = new TaxiRank();
				taxiRank.setPlace(json.getString("place"));
				taxiRank.setLatitude(json.getDouble("latitude"));
				taxiRank.setLongitude(json.getDouble("longitude"));
				taxiRanks.add(taxiRank);
			}
			return taxiRanks;
		} catch (JSONException e) {
			throw new DataException("Could not read the taxi ranks.", e);
		}
	}

	public Order placeOrder(Order order) throws DataException {
		try {
			// org.json's put drops a key whose value is null, so unset fields are left out of the
			// body instead of being sent as null.
			JSONObject json = new JSONObject().put("address", toJson(order.getAddress()))
					.put("pickupTime", order.getPickupTime()).put("customer", order.getCustomer())
					.put("name", order.getName()).put("deviceId", order.getDeviceId());
			// The answer fills in the same Order object, so the caller's reference also carries
			// the uri, state and fare.
			return fillOrder(order, request("POST", baseUrl + "/orders", json));
		} catch (JSONException e) {
			throw new DataException("Could not place the order.", e);
		}
	}

	/**
	 * Sends the flight order and keeps the reference number that the central gives it. The
	 * order's state is left as the caller set it.
	 */
	public Order placeFlightOrder(Order order, String phoneNumber, String email, String firstName, String lastName)
			throws DataException {
		try {
			FlightInfo flight = order.getFlight();
			// scheduledTime goes as Unix seconds, so 1700000000000 ms is sent as 1700000000; a
			// flight without a time sends 0.
			JSONObject flightJson = new JSONObject().put("flightId", flight.getFlightId())
					.put("uniqueId", flight.getUniqueId()).put("airline", flight.getAirline())
					.put("airport", flight.getAirport()).put("arrival", flight.isArrival())
					.put("luggage", flight.hasLuggage())
					.put("scheduledTime", flight.getScheduledTime() != null ? flight.getScheduledTime().getTime() / 1000 : 0);
			JSONObject json = new JSONObject().put("flight", flightJson).put("address", toJson(order.getAddress()))
					.put("pickupTime", order.getPickupTime()).put("phoneNumber", phoneNumber).put("email", email)
					.put("firstName", firstName).put("lastName", lastName);
			// Only "referenceNumber" is read from the answer; the uri and the times stay as they
			// were.
			order.setReferenceNumber(request("POST", baseUrl + "/flightorders", json).getString("referenceNumber"));
			return order;
		} catch (JSONException e) {
			throw new DataException("Could not place the flight order.", e);
		}
	}

	/**
	 * Asks the central for the order's status. With sendReceipt the central mails the receipt to
	 * the e-mail address when the trip is completed.
	 */
	public Order updateOrder(Order order, boolean sendReceipt, String email) throws DataException {
		try {
			// A null email is sent as an empty parameter; sendReceipt is written as "true" or
			// "false". order.getUri() is the full URL that placeOrder stored.
			return fillOrder(order, request("GET", order.getUri() + "?sendReceipt=" + sendReceipt + "&email="
					+ encode(email != null ? email : ""), null));
		} catch (JSONException e) {
			throw new DataException("Could not read the order's status.", e);
		}
	}

	public boolean cancelOrder(Order order) throws DataException {
		try {
			// The state changes only when the central reports the order cancelled; on false the
			// order is returned unchanged.
			boolean cancelled = request("DELETE", order.getUri(), null).getBoolean("cancelled");
			if (cancelled) {
				order.setOrderState(OrderState.DELETED);
			}
			return cancelled;
		} catch (JSONException e) {
			throw new DataException("Could not cancel the order.", e);
		}
	}

	public boolean sendReceipt(Order order, String email) throws DataException {
		try {
			return request("POST", order.getUri() + "/receipt", new JSONObject().put("email", email)).getBoolean("sent");
		} catch (JSONException e) {
			throw new DataException("Could not send the receipt.", e);
		}
	}

	public Taxi getTaxi(String uri) throws DataException {
		try {
			// The uri is a full URL, not a path under baseUrl.
			return toTaxi(request("GET", uri, null));
		} catch (JSONException e) {
			throw new DataException("Could not read the taxi's position.", e);
		}
	}

	protected List<Address> getAddressList(String url) throws DataException {
		try {
			// Shared by both address lookups; an empty "addresses" array gives an empty list, and
			// each entry goes through toAddress.
			JSONArray array = request("GET", url, null).getJSONArray("addresses");
			List<Address> addresses = new ArrayList<Address>();
			for (int i = 0; i < array.length(); i++) {
				addresses.add(toAddress(array.getJSONObject(i)));
			}
			return addresses;
		} catch (JSONException e) {
			throw new DataException("Could not read the addresses.", e);
		}
	}

	/**
	 * uri, state, times, distance and fare are all required; "taxi" is optional, and when it is
	 * absent or not an object the assigned taxi is set to null, clearing any earlier one.
	 */
	protected Order fillOrder(Order order, JSONObject json) throws JSONException {
		order.setUri(json.getString("uri"));
		order.setOrderState(OrderState.get(json.getInt("state")));
		order.setPickupTime(json.getLong("pickupTime"));
		order.setStartTime(json.getLong("startTime"));
		order.setEndTime(json.getLong("endTime"));
		order.setDistance(json.getDouble("distance"));
		order.setFare(json.getDouble("fare"));
		JSONObject taxi = json.optJSONObject("taxi");
		order.setAssignedTaxi(taxi != null ? toTaxi(taxi) : null);
		return order;
	}

	protected Taxi toTaxi(JSONObject json) throws JSONException {
		Taxi taxi = new Taxi();
		taxi.setName(json.getString("name"));
		taxi.setUri(json.getString("uri"));
		taxi.setLatitude(json.getDouble("latitude"));
		taxi.setLongitude(json.getDouble("longitude"));
		return taxi;
	}

	protected Address toAddress(JSONObject json) throws JSONException {
		Address address = new Address();
		address.setStreet(json.getString("street"));
		// Optional keys come back as "" when missing; street, latitude and longitude are required
		// and throw otherwise.
		address.setStreetNo(json.optString("streetNo"));
		address.setPostalCode(json.optString("postalCode"));
		address.setPostalPlace(json.optString("postalPlace"));
		address.setMunicipalityCode(json.optString("municipalityCode"));
		address.setAlternativeName(json.optString("alternativeName"));
		// A missing type falls back to OTHER's code before it is turned into an AddressType.
		address.setAddressType(AddressType.get(json.optInt("type", AddressType.OTHER.getCode())));
		address.setUri(json.optString("uri"));
		address.setLatitude(json.getDouble("latitude"));
		address.setLongitude(json.getDouble("longitude"));
		return address;
	}

	protected JSONObject toJson(Address address) throws JSONException {
		// Uses the same keys that toAddress reads; getAddressType must not be null, and Address
		// starts it as OTHER.
		return new JSONObject().put("street", address.getStreet()).put("streetNo", address.getStreetNo())
				.put("postalCode", address.getPostalCode()).put("postalPlace", address.getPostalPlace())
				.put("municipalityCode", address.getMunicipalityCode())
				.put("alternativeName", address.getAlternativeName())
				.put("type", address.getAddressType().getCode()).put("uri", address.getUri())
				.put("latitude", address.getLatitude()).put("longitude", address.getLongitude());
	}

	protected String encode(String text) throws DataException {
		try {
			// UnsupportedEncodingException is an IOException, so this catch covers the checked
			// exception that encode declares.
			return URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			throw new DataException("Could not encode [" + text + "].", e);
		}
	}

	/**
	 * Sends the request, with the body as JSON when there is one, and answers the central's JSON.
	 */
	protected JSONObject request(String method, String url, JSONObject body) throws DataException {
		logger.debug(method + " " + url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Only the POST callers pass a body; setDoOutput must come before getOutputStream.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Only 200 counts as success; any other code, 201 and 204 included, becomes a
			// DataException that names the code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new DataException("The taxi central answered " + connection.getResponseCode() + " to " + method + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// The body must be a single JSON object; an empty body or a top-level array raises
			// JSONException, which the catch turns into a DataException.
			return new JSONObject(answer.toString("UTF-8"));
		} catch (IOException e) {
			throw new DataException("Could not reach the taxi central: " + method + " " + url, e);
		} catch (JSONException e) {
			throw new DataException("Could not read the taxi central's answer to " + method + " " + url, e);
		} finally {
			// Runs on success and on both failure paths; connection is still null only if building
			// the URL or opening it threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
