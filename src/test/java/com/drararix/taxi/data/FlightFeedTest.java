/*
 * Serves a hand-built XML feed from a local HttpServer that the JVM uses as its HTTP proxy. It
 * runs FlightRetriever over that feed for today and checks which flights survive and how their
 * airport names and arrival flags come out. A second test gives FlightAdapter a list and polls its
 * filter until the expected count shows.
 */
package com.drararix.taxi.data;

import static org.junit.Assert.assertEquals;

import com.drararix.taxi.Host;
import com.drararix.taxi.adapter.FlightAdapter;
import com.drararix.taxi.model.FlightInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FlightRetriever's reading of the airport's feed, and FlightAdapter's filter.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightFeedTest {

    /**
     * Builds one flight element; via is the raw comma-separated text placed in via_airport.
     */
    private static String flight(String id, String airport, String arrDep, String time, String via) {
        return "<flight flight_id=\"" + id + "\" uniqueID=\"1\"><airline>Air</airline><airport>" + airport
                + "</airport><arr_dep>" + arrDep + "</arr_dep><schedule_time>" + time + "</schedule_time><via_airport>"
                + via + "</via_airport></flight>";
    }

    private static FlightInfo info(String id, String airport) {
        FlightInfo flight = new FlightInfo();
        flight.setFlightId(id);
        flight.setAirport(airport);
        return flight;
    }

    @Test
    public void onlyTheDaysReadableFlightsAreKeptWithTheViaAirportNamedForArrivalsAndDepartures() throws Exception {
        // Noon keeps both timestamps far from midnight, so today and tomorrow stay distinct dates
        // once the UTC text is read back.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = utc.format(noon.getTime());
        String tomorrow = utc.format(new Date(noon.getTimeInMillis() + 24 * 3600 * 1000L));
        byte[] feed = ("<airport name=\"TRD\"><flights>" + flight("A1", "OSL", "A", today, "")
                + flight("A2", "OSL", "A", today, "BGO,SVG") + flight("D1", "OSL", "D", today, "BGO,SVG")
                + flight("X1", "XYZ", "D", today, "") + flight("T1", "OSL", "A", tomorrow, "")
                + flight("B1", "OSL", "A", "soon", "") + "</flights></airport>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is declared up front, so exactly feed.length bytes must follow.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        // With these properties set, the retriever's plain HTTP request goes to this server
        // whatever host it names. The handler answers every path with the same feed.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            List<String> read = new ArrayList<String>();
            for (FlightInfo flight : new FlightRetriever().getAllFlights(new Date(), RuntimeEnvironment.getApplication())) {
                read.add(flight.getFlightId() + " " + flight.getAirport() + " " + flight.isArrival());
            }
            // A1 turns OSL into Oslo. For arrival A2 the last via code, SVG, gives Stavanger, and
            // for departure D1 the first, BGO, gives Bergen. The unknown code XYZ is kept as
            // given. T1, dated tomorrow, and B1, whose time "soon" cannot be read, are dropped.
            assertEquals(List.of("A1 Oslo true", "A2 Stavanger true", "D1 Bergen false", "X1 XYZ false"), read);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theFilterMatchesFlightIdOrAirportIgnoringCaseOnceEachAndEmptyShowsAll() throws Exception {
        FlightAdapter adapter = new FlightAdapter(RuntimeEnvironment.getApplication(), new Vector<FlightInfo>());
        adapter.setFlights(new ArrayList<FlightInfo>(List.of(info("SK352", "Oslo"), info("OS12", "Oslo"),
                info("DY740", "Stavanger"))));
        // "os" matches SK352 through Oslo and OS12 through both its id and Oslo, yet OS12 is
        // listed once. DY740 matches neither, and SK352 keeps first place.
        adapter.getFilter().filter("os");
        Host.waitFor(() -> adapter.getCount() == 2);
        assertEquals("SK352", ((FlightInfo) adapter.getItem(0)).getFlightId());
        // An empty constraint brings all three flights back.
        adapter.getFilter().filter("");
        Host.waitFor(() -> adapter.getCount() == 3);
    }
}
