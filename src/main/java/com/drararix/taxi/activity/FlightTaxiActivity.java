/*
 * Walks the user through a flight taxi booking: choose a flight from the list for a date, or enter
 * one by hand, then pick a pickup address on the map, then enter a name if none is stored, and
 * finally hand an Order to the luggage screen. onCreate fills the list through loadFlights, which
 * fetches on a background task and reapplies the current filter text. Each step returns through
 * onActivityResult, whose request code decides the next step. The fields flightDate, flightInfo
 * and address carry the user's picks from one step to the next.
 */
package com.drararix.taxi.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.adapter.FlightAdapter;
import com.drararix.taxi.data.FlightRetriever;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Runs the flight taxi steps: the day's flights from the airport's feed (or a flight entered by
 * hand), then the address, the name if none is stored, and the booking in FlightLuggageActivity.
 */
public class FlightTaxiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected TaxiSettings taxiSettings;
	protected FlightAdapter flightAdapter;
	protected EditText filterEditText;
	protected Button dateButton;
	/**
	 * Starts at the current moment; it sets which day's flights are listed and is the starting
	 * value for both the date picker and the manual flight screen.
	 */
	protected Date flightDate = new Date();
	/**
	 * Set when a flight is tapped or entered by hand, and read by book for the order's flight and
	 * pickup time.
	 */
	protected FlightInfo flightInfo;
	protected Address address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight_taxi);
		taxiSettings = new TaxiSettings(getApplicationContext());

		// The adapter starts empty, and loadFlights later replaces its rows.
		flightAdapter = new FlightAdapter(this, new Vector<FlightInfo>());
		ListView listView = (ListView) findViewById(R.id.listview_flights);
		listView.setAdapter(flightAdapter);
		listView.setOnItemClickListener(this);

		filterEditText = (EditText) findViewById(R.id.edittext_filter);
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refilters on every keystroke; loadFlights applies the same text again after each
				// reload, so new rows match what is typed.
				flightAdapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		dateButton = (Button) findViewById(R.id.button_pick_date);
		dateButton.setOnClickListener(this);
		findViewById(R.id.button_manual_flight).setOnClickListener(this);

		// The first load lists the current day's flights.
		loadFlights();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_pick_date:
				// Reuses the pickup time screen in date-only mode, starting from flightDate; its
				// answer comes back under REQUEST_CODE_PICK_PICKUP_TIME.
				startActivityForResult(new Intent(getApplicationContext(), PickupTimeActivity.class)
						.putExtra(Constants.BUNDLE_PICKUP_TIME, flightDate.getTime())
						.putExtra(Constants.BUNDLE_ONLY_DATE, true), Constants.REQUEST_CODE_PICK_PICKUP_TIME);
				break;
			case R.id.button_manual_flight:
				startActivityForResult(new Intent(getApplicationContext(), FlightManualPickerActivity.class)
						.putExtra(Constants.BUNDLE_PICKUP_TIME, flightDate.getTime()), Constants.REQUEST_CODE_PICK_FLIGHT);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Keeps the tapped flight for book, then moves on to the address step.
		flightInfo = (FlightInfo) flightAdapter.getItem(position);
		pickAddress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled step, or one with no data, leaves every field as it was, so the user stays
		// where they were.
		if(resultCode != RESULT_OK || data == null) {
			return;
		}
		switch(requestCode) {
			case Constants.REQUEST_CODE_PICK_PICKUP_TIME:
				// Keeps the current date if the extra is missing, then reloads the list for the
				// new day.
				flightDate = new Date(data.getLongExtra(Constants.BUNDLE_PICKUP_TIME, flightDate.getTime()));
				loadFlights();
				break;
			case Constants.REQUEST_CODE_PICK_FLIGHT:
				flightInfo = (FlightInfo) data.getSerializableExtra(Constants.BUNDLE_FLIGHTINFO);
				pickAddress();
				break;
			case Constants.REQUEST_CODE_PICK_ADDRESS:
				// book may still detour to the name screen; when that answers OK, the
				// REQUEST_CODE_EDIT_NAME case calls book again.
				address = MainActivity.getAddress(data);
				book();
				break;
			case Constants.REQUEST_CODE_EDIT_NAME:
				// Runs book again; if a name is now stored, it goes on to the luggage step,
				// otherwise it asks for the name once more.
				book();
				break;
		}
	}

	protected void pickAddress() {
		startActivityForResult(new Intent(getApplicationContext(), TaxiRanksMapActivity.class)
				.putExtra(Constants.BUNDLE_MODE_PICK, true), Constants.REQUEST_CODE_PICK_ADDRESS);
	}

	/**
	 * Asks for the name first when none is stored; else hands the order to the luggage step.
	 */
	protected void book() {
		// Leaves without building an order; onActivityResult calls book again once the name screen
		// answers OK.
		if(!taxiSettings.isNameStored()) {
			startActivityForResult(new Intent(getApplicationContext(), EditNameActivity.class), Constants.REQUEST_CODE_EDIT_NAME);
			return;
		}
		Order order = new Order();
		order.setName(taxiSettings.getFullName());
		order.setAddress(address);
		order.setFlight(flightInfo);
		// Reads flightInfo, so book runs only after a flight has been picked.
		order.setPickupTime(flightInfo.getScheduledTime());
		startActivityForResult(new Intent(getApplicationContext(), FlightLuggageActivity.class)
				.putExtra(Constants.BUNDLE_ORDER, order), Constants.REQUEST_FLIGHT_ORDER_BOOK);
	}

	protected void loadFlights() {
		// The button shows the new date before the fetch starts, so it changes even if the fetch
		// then fails.
		dateButton.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(flightDate));
		new AsyncTask<Date, Void, List<FlightInfo>>() {
			@Override
			protected List<FlightInfo> doInBackground(Date... dates) {
				// Runs off the main thread; dates[0] is the flightDate passed to execute.
				return new FlightRetriever().getAllFlights(dates[0], getApplicationContext());
			}

			@Override
			protected void onPostExecute(List<FlightInfo> flights) {
				// A null list means the fetch failed; the previous rows stay and a toast reports
				// the failure.
				if(flights == null) {
					Toast.makeText(getApplicationContext(), R.string.fetching_flights_failed, Toast.LENGTH_LONG).show();
				} else {
					// Hands the adapter a copy of the list and then reapplies the filter, so the
					// shown rows match the filter box.
					flightAdapter.setFlights(new ArrayList<FlightInfo>(flights));
					flightAdapter.getFilter().filter(filterEditText.getText());
				}
			}
		}.execute(flightDate);
	}
}
