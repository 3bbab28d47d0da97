/*
 * Backs a list view of flights that can be narrowed by a filter. allItems holds the full list and
 * subItems holds the rows on screen, and every adapter query reads subItems. setFlights points
 * both at the same list. The inner filter builds a new matching list from allItems, swaps it into
 * subItems when results are published, and asks the view to redraw.
 */
package com.drararix.taxi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

public class FlightAdapter extends BaseAdapter implements Filterable {
    private Context m_activity;
    private ArrayList<FlightInfo> allItems = new ArrayList<FlightInfo>();
    /**
     * Starts as the same list object as allItems; only a published filter result points it at a
     * separate list.
     */
    public ArrayList<FlightInfo> subItems = new ArrayList<FlightInfo>(); //de tingene som vises

    private FlightFilter filter;

    /**
     * Formats scheduled times as 24-hour hours and minutes in the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    public FlightAdapter(Context activity, Vector<FlightInfo> flights) {
        m_activity = activity;
        setFlights(new ArrayList<FlightInfo>(flights));
    }

    @Override
    public int getCount() {
        return subItems.size();
    }

    @Override
    public Object getItem(int position) {
        return subItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(li == null)
            Log.e("INFLATER", "IS_NULL!!");

        View v = convertView; //en view per item

        // A recycled row is reused as is and a new row is inflated only when none is given; either
        // way its three text fields are overwritten below.
        if (convertView == null) {
            v = li.inflate(R.layout.item_flight, null); //instansierer ny instans av layout
        }

        FlightInfo f = subItems.get(position);

        TextView clock = (TextView) v.findViewById(R.id.txtClock);
        TextView airport = (TextView) v.findViewById(R.id.txtAirport);
        TextView flight = (TextView) v.findViewById(R.id.txtFlightId);

        clock.setText(sdf.format(f.getScheduledTime()));
        airport.setText(f.getAirport());
        flight.setText(f.getFlightId());

        return v;
    }

    public void setFlights(ArrayList<FlightInfo> result) {
        // Both fields share one list, so showing everything needs no copy until a filter result
        // replaces subItems.
        allItems = result;
        subItems = result;
        notifyDataSetChanged();
    }


    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new FlightFilter();
        }
        return this.filter;
    }

    /**
     * Filters the flights on flight id or airport.
     */
    private class FlightFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            ArrayList<FlightInfo> filteredFlights = new ArrayList<FlightInfo>();
            // Matching is a case-insensitive substring test on flight id first, then on airport;
            // the else-if adds each flight at most once, e.g. prefix "f2" keeps flight id "WF201".
            if (prefix != null && prefix.toString().length() > 0) {
                for (FlightInfo flight : allItems) {
                    if (flight.getFlightId().toLowerCase().contains(prefix.toString().toLowerCase())) {
                        filteredFlights.add(flight);
                    } else if(flight.getAirport().toLowerCase().contains(prefix.toString().toLowerCase())){
                        filteredFlights.add(flight);
                    }
                }
                results.values = filteredFlights;
                results.count = filteredFlights.size();
            } else {
                // A null or empty prefix returns the full list itself rather than a copy, so every
                // flight is shown again.
                synchronized (allItems) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Android's Filter calls this on the UI thread, so the swap and redraw happen on the
            // thread that reads subItems.
            subItems = (ArrayList<FlightInfo>) results.values;
            notifyDataSetChanged();
        }
    }
}
