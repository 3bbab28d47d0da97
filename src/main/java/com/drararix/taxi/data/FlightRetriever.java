/*
 * Downloads a flight feed as XML, keeps the flights scheduled on a given day and turns each into a
 * FlightInfo with a readable airport name. getAllFlights first fills the static code-to-name map
 * from a bundled airports asset if the map is still empty. It then fetches and parses the feed,
 * reads each flight's schedule time as UTC, filters by day and picks the origin or destination
 * from the via list. It returns null when the feed or its DOM cannot be obtained, and an empty
 * list when no flight matches.
 */
package com.drararix.taxi.data;

import android.content.Context;
import android.util.Log;

import com.drararix.android.Logger;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.util.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FlightRetriever {
    /**
     * Shared by all instances; if loading fails it stays empty, and the load is tried again on the
     * next call.
     */
    private static HashMap<String, String> airportMap = new HashMap<String, String>();
    private static final Logger logger = Logger.getLogger(FlightRetriever.class.getName(), Log.INFO);
    public List<FlightInfo> getAllFlights(Date flightDate, Context context) {
        if(airportMap.size() == 0){
            logger.debug("Init airport map");
            initAirportMap(context);
        }

        Vector<FlightInfo> flights = new Vector<FlightInfo>();
        XmlParser xmlParser = new XmlParser();
        // getting XML
        String xml = xmlParser.getXmlFromUrl("http://flydata.avinor.no/XmlFeed.asp?TimeFrom=1&TimeTo=30000&airport=TRD");

        if (xml == null) {
            flights = null;
        } else {
            // DOM element
            Document doc = xmlParser.getDomElement(xml);
            if (doc == null) {
                flights = null;
            } else {
                String dateformat = "yyyy-MM-dd'T'HH:mm:ss";
                NodeList nl = doc.getElementsByTagName("flight");
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                // Each flight element is handled on its own, so an entry whose time cannot be
                // parsed is skipped without dropping the rest.
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    String strTime = xmlParser.getValue(e, "schedule_time");
                    Date scheduledTime;
                    try {
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The pattern has no zone field; parse reads from the start and ignores
                        // trailing text such as a final Z, so "2012-10-14T10:40:00Z" is read as
                        // 10:40 UTC.
                        scheduledTime = sdf.parse(strTime);
                    } catch (Exception ex){
                        logger.error("Error parsing flight info", ex);
                        continue; //Skip to next
                    }
                    if (isSameDay(flightDate, scheduledTime)) {
                        FlightInfo f = new FlightInfo();
                        f.setAirline(xmlParser.getChildNodeValue(e, "airline"));
                        f.setAirport(xmlParser.getChildNodeValue(e, "airport")); //hvis arrival, hvor kommer vi fra, det vi vil vite
                        f.setArrival("A".equals(xmlParser.getChildNodeValue(e, "arr_dep")));
                        String viaAirport = xmlParser.getChildNodeValue(e, "via_airport"); //hvor vi skal videre eller hvor vi kommer fra
                        // An empty via value keeps the airport element as is; otherwise an arrival
                        // takes the last listed code and a departure the first, e.g. "BGO,SVG"
                        // gives SVG for an arrival and BGO for a departure.
                        if(viaAirport.length() > 0){
                            String[] airports = viaAirport.split(",");
                            if(f.isArrival()){
                                f.setAirport(airports[airports.length-1]);
                            } else {
                                f.setAirport(airports[0]);
                            }
                        }

                        //translate code to name, if possible
                        if(airportMap.containsKey(f.getAirport())){
                            // Codes missing from the map stay as the raw value, and so does every
                            // code when the map failed to load.
                            f.setAirport(airportMap.get(f.getAirport()));
                        }

                        f.setFlightId(xmlParser.getChildNodeValue(e, "flight_id"));
                        f.setUniqueId(xmlParser.getChildNodeValue(e, "uniqueID"));
                        f.setScheduledTime(scheduledTime);
                        flights.add(f); //add to list
                    }
                }
            }
        }

        return flights;
    }

    private void initAirportMap(Context context) {
        InputStream istr = null;
        // Any failure here is logged and keeps the entries already added, so later lookups simply
        // miss.
        try {
            istr = context.getAssets().open("airports.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(istr);

            // Each airportName element gives its code and name attributes; a repeated code keeps
            // the last name read.
            NodeList nl = doc.getElementsByTagName("airportName");
            for (int i = 0; i < nl.getLength(); i++){
                Element airport = (Element) nl.item(i);
                String airportCode = airport.getAttribute("code");
                String airportName = airport.getAttribute("name");
                airportMap.put(airportCode, airportName);
            }
        } catch (Exception e){
            logger.error("Error parsing airports, ignore as it's not critical", e);
        } finally {
            try {
                // Closed whether parsing succeeded or not; the stream is null only when opening
                // the asset failed.
                if (istr != null) istr.close();
            } catch (IOException e) {
                logger.error("Error closing airports", e);
            }
        }
    }

    private boolean isSameDay(Date flightDate, Date scheduledTime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(flightDate);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(scheduledTime);
        // Compares only the day-of-year fields, each taken in the device's default time zone, so
        // the UTC schedule time is shifted to local time before the comparison.
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }


}

/*
<flight flight_id="WF201" la="N" ca="N" status="A" type="S" timezone="0" uniqueID="5970272">
		    <airline iata="WF">WOW Norway</airline>
		    <airport iata="OSL">Oslo Norway</airport>
		    <arr_dep>A</arr_dep>
		    <schedule_time>2012-10-14T10:40:00Z</schedule_time>
		    <via_airport iata="">
		    </via_airport>
		  </flight>
 */
