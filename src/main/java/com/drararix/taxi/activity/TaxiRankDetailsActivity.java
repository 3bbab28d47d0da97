/*
 * Shows a taxi rank's name from the intent extras and, when the button is pressed, opens walking
 * directions in the maps app from the user's current location to the rank. The current location
 * comes from CurrentLocationService, which is bound in onResume and unbound in onPause, so
 * currentLocationService is only set once the connection callback has run. The rank coordinates
 * default to NaN when their extras are missing, and onClick checks for that before it builds the
 * map URL.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.service.CurrentLocationService;

/**
 * Displays details about a specific taxi rank.
 */
public class TaxiRankDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * The four placeholders are filled in this order: start latitude, start longitude, destination
	 * latitude, destination longitude. dirflg=w asks for walking directions.
	 */
	protected static final String URL_MAP = "http://maps.google.com/maps?dirflg=w&saddr=%s,%s&daddr=%s,%s";
	protected CurrentLocationService currentLocationService;
	protected Double latitude;
	protected Double longitude;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_rank_details);

		Intent intent = getIntent();
		// NaN marks a missing extra. onClick tests for it with Double.isNaN, because NaN never
		// compares equal to itself.
		latitude = intent.getDoubleExtra(Constants.BUNDLE_TAXI_RANK_LATITUDE, Double.NaN);
		longitude = intent.getDoubleExtra(Constants.BUNDLE_TAXI_RANK_LONGITUDE, Double.NaN);

		String taxiRankName = intent.getStringExtra(Constants.BUNDLE_TAXI_RANK_NAME);
		if (taxiRankName != null) {
			// The match ignores case, so "hpl" or "Hpl" anywhere in the name is also replaced by
			// the localized stop string.
			taxiRankName = taxiRankName.replaceAll("(?i)HPL", getString(R.string.stop));
			
			TextView headerTextView = (TextView) findViewById(R.id.textview_header);
			headerTextView.setText(taxiRankName);

			TextView textView = (TextView) findViewById(R.id.textview_taxi_rank);
			textView.setText(taxiRankName);
		}

		findViewById(R.id.button_description).setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bindCurrentLocationService();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		unbindCurrentLocationService();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			Toast.makeText(getApplicationContext(), R.string.missing_taxi_rank_location, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The service may not be connected yet
		Location currentLocation = currentLocationService != null ? currentLocationService.getCurrentLocation() : null;
		if (currentLocation != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(URL_MAP,
					currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude)));
				// This targets the maps app explicitly. If that app is not installed,
				// startActivity throws ActivityNotFoundException, which the catch below turns into
				// a toast.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.unable_to_find_any_app_to_display_descriptions,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.could_not_find_your_location, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds to {@link CurrentLocationService}.
	 */
	protected void bindCurrentLocationService() {
		Intent intent = new Intent(this.getApplicationContext(), CurrentLocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
        // sets currentLocationService later, not during this call.
        bindService(intent, currentLocationConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds the connection from {@link CurrentLocationService}.
	 */
	protected void unbindCurrentLocationService() {
		// The same connection object passed to bindService in onResume must be passed here.
		unbindService(currentLocationConnection);
	}

    /**
     * Makes calls to the {@link CurrentLocationService} instance.
     *
     * @see #bindCurrentLocationService()
     */
    protected ServiceConnection currentLocationConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the binder is a CurrentLocationService.LocationBinder
            // returned by the service.
            currentLocationService = ((CurrentLocationService.LocationBinder) service).getService();
        }

        // Nothing is cleared here, so currentLocationService keeps its last reference after a
        // disconnect.
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
}
