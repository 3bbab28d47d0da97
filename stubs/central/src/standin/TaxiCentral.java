// Stand-in for the taxi central's server and the airport's flight feed, for the tests and the start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reached as an HTTP proxy: the central at http://server.example/<central id>/..., the feed at
 * http://flydata.avinor.no/XmlFeed.asp. Works on addresses.json, central.json and flights.json
 * in its data folder and keeps the orders that it is sent in memory.
 */
public class TaxiCentral {

	static final int SUBMITTED = 1, ACTIVE = 2, IN_PROGRESS = 3, COMPLETED = 4, DELETED = 5, REJECTED = 6;

	static int port;
	static JSONArray addresses, ranks, area, flights;
	static JSONObject tariff;
	static List<String> postalCodes = new ArrayList<String>();
	static volatile String restrictedFrom, restrictedTo;
	static List<JSONObject> orders = new ArrayList<JSONObject>();
	static List<JSONObject> flightOrders = new ArrayList<JSONObject>();

	public static synchronized int start(String dataDir) throws IOException {
		if (port != 0) {
			return port;
		}
		try {
			addresses = new JSONArray(read(dataDir, "addresses.json"));
			flights = new JSONArray(read(dataDir, "flights.json"));
			JSONObject central = new JSONObject(read(dataDir, "central.json"));
			JSONArray codes = central.getJSONArray("postalCodes");
			for (int i = 0; i < codes.length(); i++) {
				postalCodes.add(codes.getString(i));
			}
			if (restrictedFrom == null) {
				setRestrictedHours(central.getJSONObject("restrictedHours").getString("from"),
						central.getJSONObject("restrictedHours").getString("to"));
			}
			area = central.getJSONArray("restrictedArea");
			ranks = central.getJSONArray("taxiRanks");
			tariff = central.getJSONObject("tariff");
		} catch (JSONException e) {
			throw new IOException("Bad data in " + dataDir, e);
		}
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", TaxiCentral::handle);
		// Started from a daemon thread, so that its dispatcher thread is a daemon too and a test
		// run can end.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		port = server.getAddress().getPort();
		return port;
	}

	/** Test hook: the restricted hours, "HH:mm" each; over midnight when from is after to. */
	public static void setRestrictedHours(String from, String to) {
		restrictedFrom = from;
		restrictedTo = to;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? args[0] : "stubs/central/data"));
		Thread.currentThread().join();
	}

	static String read(String dataDir, String name) throws IOException {
		return new String(Files.readAllBytes(Path.of(dataDir, name)), StandardCharsets.UTF_8);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		String answer;
		try {
			URI uri = exchange.getRequestURI();
			Map<String, String> query = query(uri.getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("flydata.avinor.no".equals(uri.getHost()) && "/XmlFeed.asp".equals(uri.getPath())) {
				type = "text/xml; charset=UTF-8";
				answer = feed();
			} else {
				String[] parts = uri.getPath().split("/");
				String base = "http://" + uri.getHost() + "/" + parts[1];
				String route = exchange.getRequestMethod() + " " + (parts.length > 2 ? parts[2] : "")
						+ (parts.length > 3 ? " n" : "") + (parts.length > 4 ? " " + parts[4] : "");
				JSONObject order = parts.length > 3 && parts[2].matches("orders|taxis") ? find(parts[3]) : null;
				answer = central(route, base, query, body, order);
			}
		} catch (Exception e) {
			status = e instanceof IllegalArgumentException ? 404 : 500;
			answer = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String central(String route, String base, Map<String, String> query, String body, JSONObject order)
			throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		switch (route) {
			case "GET addresses":
				return new JSONObject().put("addresses", query.containsKey("query")
						? search(query.get("query"), base) : nearest(query, base)).toString();
			case "GET postalcodes":
				return new JSONObject().put("postalCodes", new JSONArray(postalCodes)).toString();
			case "GET restrictedarea":
				return new JSONObject().put("from", restrictedFrom).put("to", restrictedTo)
						.put("now", isRestrictedNow()).put("area", area).toString();
			case "GET taxiranks":
				return new JSONObject().put("taxiRanks", ranks).toString();
			case "POST orders":
				order = new JSONObject(body);
				orders.add(order);
				return order.put("uri", base + "/orders/" + orders.size()).put("state", SUBMITTED).put("startTime", 0)
						.put("endTime", 0).put("distance", 0).put("fare", 0).put("n", orders.size()).toString();
			case "POST flightorders":
				order = new JSONObject(body);
				flightOrders.add(order);
				return order.put("referenceNumber", "FT-" + flightOrders.size()).toString();
			case "GET orders n":
				return step(order, base, query, now).toString();
			case "DELETE orders n":
				int state = order.getInt("state");
				boolean cancelled = state != COMPLETED && state != DELETED && state != REJECTED;
				if (cancelled) {
					order.put("state", DELETED);
				}
				return new JSONObject().put("cancelled", cancelled).toString();
			case "POST orders n receipt":
				boolean sent = order.getInt("state") == COMPLETED;
				if (sent) {
					order.put("receiptEmail", new JSONObject(body).getString("email"));
				}
				return new JSONObject().put("sent", sent).toString();
			case "GET taxis n":
				JSONObject taxi = order.getJSONObject("taxi");
				JSONObject pickup = order.getJSONObject("address");
				// Half of the remaining way toward the pickup at each look.
				for (String key : new String[] { "latitude", "longitude" }) {
					taxi.put(key, (taxi.getDouble(key) + pickup.getDouble(key)) / 2);
				}
				return taxi.toString();
			default:
				throw new IllegalArgumentException("No such resource: " + route);
		}
	}

	/** One dispatcher step per status request. */
	static JSONObject step(JSONObject order, String base, Map<String, String> query, long now) throws JSONException {
		JSONObject pickup = order.getJSONObject("address");
		JSONObject rank = nearestRank(pickup);
		int state = order.getInt("state");
		if (state == SUBMITTED) {
			order.put("state", postalCodes.contains(pickup.optString("postalCode")) ? ACTIVE : REJECTED);
		} else if (state == ACTIVE && !order.has("taxi")) {
			int n = order.getInt("n");
			order.put("taxi", new JSONObject().put("name", "Taxi " + (10 + n)).put("uri", base + "/taxis/" + n)
					.put("latitude", rank.getDouble("latitude")).put("longitude", rank.getDouble("longitude")));
			if (order.getLong("pickupTime") == 0) {
				order.put("pickupTime", now);
			}
		} else if (state == ACTIVE) {
			order.put("state", IN_PROGRESS).put("startTime", now);
			order.getJSONObject("taxi").put("latitude", pickup.getDouble("latitude"))
					.put("longitude", pickup.getDouble("longitude"));
		} else if (state == IN_PROGRESS) {
			// The taxi's way from its rank to the pickup, then a ride of the data's fixed length.
			double km = Math.round((km(rank, pickup) + tariff.getDouble("rideKm")) * 10) / 10.0;
			order.put("state", COMPLETED).put("endTime", now).put("distance", km).put("fare",
					Math.round((tariff.getDouble("startFee") + tariff.getDouble("perKm") * km) * 100));
			if ("true".equals(query.get("sendReceipt")) && query.get("email") != null && !query.get("email").isEmpty()) {
				order.put("receiptEmail", query.get("email"));
			}
		}
		return order;
	}

	static JSONArray search(String text, String base) throws JSONException {
		String q = text.trim().toLowerCase();
		JSONArray found = new JSONArray();
		for (int i = 0; i < addresses.length(); i++) {
			JSONObject a = addresses.getJSONObject(i);
			if ((a.getString("street") + " " + a.getString("streetNo")).toLowerCase().contains(q)
					|| a.getString("alternativeName").toLowerCase().contains(q)
					|| a.getString("postalPlace").toLowerCase().contains(q)) {
				found.put(withUri(i, base));
			}
		}
		return found;
	}

	/** The nearest address within 300 m of the point, or none. */
	static JSONArray nearest(Map<String, String> query, String base) throws JSONException {
		JSONObject point = new JSONObject().put("latitude", Double.parseDouble(query.get("latitude")))
				.put("longitude", Double.parseDouble(query.get("longitude")));
		int best = -1;
		for (int i = 0; i < addresses.length(); i++) {
			if (km(point, addresses.getJSONObject(i)) <= 0.3
					&& (best < 0 || km(point, addresses.getJSONObject(i)) < km(point, addresses.getJSONObject(best)))) {
				best = i;
			}
		}
		return best < 0 ? new JSONArray() : new JSONArray().put(withUri(best, base));
	}

	static JSONObject withUri(int i, String base) throws JSONException {
		return new JSONObject(addresses.getJSONObject(i).toString()).put("uri", base + "/addresses/" + (i + 1));
	}

	static JSONObject nearestRank(JSONObject point) throws JSONException {
		JSONObject best = ranks.getJSONObject(0);
		for (int i = 1; i < ranks.length(); i++) {
			if (km(point, ranks.getJSONObject(i)) < km(point, best)) {
				best = ranks.getJSONObject(i);
			}
		}
		return best;
	}

	static JSONObject find(String n) {
		int i = Integer.parseInt(n) - 1;
		if (i < 0 || i >= orders.size()) {
			throw new IllegalArgumentException("No such order: " + n);
		}
		return orders.get(i);
	}

	static boolean isRestrictedNow() {
		LocalTime now = LocalTime.now(), from = LocalTime.parse(restrictedFrom), to = LocalTime.parse(restrictedTo);
		return from.isAfter(to) ? !now.isBefore(from) || now.isBefore(to) : !now.isBefore(from) && now.isBefore(to);
	}

	/** Great-circle distance in km between two objects with latitude and longitude. */
	static double km(JSONObject a, JSONObject b) throws JSONException {
		double lat1 = Math.toRadians(a.getDouble("latitude")), lat2 = Math.toRadians(b.getDouble("latitude"));
		double dLon = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Each flight on every day from today to 31 days ahead; times of day in this JVM's zone, like the app's, sent in UTC. */
	static String feed() throws JSONException {
		ZoneId zone = ZoneId.systemDefault();
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<airport name=\"TRD\"><flights>\n");
		for (int day = 0; day <= 31; day++) {
			LocalDate date = LocalDate.now(zone).plusDays(day);
			for (int i = 0; i < flights.length(); i++) {
				JSONObject f = flights.getJSONObject(i);
				JSONArray via = f.getJSONArray("via_airport");
				List<String> vias = new ArrayList<String>();
				for (int j = 0; j < via.length(); j++) {
					vias.add(via.getString(j));
				}
				xml.append("<flight flight_id=\"").append(f.getString("flight_id")).append("\" uniqueID=\"")
						.append(f.getLong("uniqueID") * 100 + day).append("\"><airline>").append(f.getString("airline"))
						.append("</airline><airport>").append(f.getString("airport")).append("</airport><arr_dep>")
						.append(f.getString("arr_dep")).append("</arr_dep><schedule_time>")
						.append(utc.format(date.atTime(LocalTime.parse(f.getString("time"))).atZone(zone)))
						.append("</schedule_time><via_airport>").append(String.join(",", vias)).append("</via_airport></flight>\n");
			}
		}
		return xml.append("</flights></airport>\n").toString();
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
