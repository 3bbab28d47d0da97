/*
 * Shows the taxi central's taxi ranks on a Google map and, when started in pick mode, lets the
 * user pick an address and returns it as the activity result. onCreate builds the map and the user
 * location overlay, then starts TaxiRankAsyncTask, which loads overlays from DataManager in the
 * background and adds them to the map's overlay list. The user's first location fix and the task's
 * onPostExecute both call zoomAndPanToFitUserAndClosestRank and searchForAddress. Whichever runs
 * second finds both the location and the overlays present. onClick either opens a rank's details
 * or ends the activity with the selected address.
 */
package com.drararix.taxi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.map.AddressOverlay;
import com.drararix.taxi.map.RestrictedAreaOverlay;
import com.drararix.taxi.map.TaxiRankItemizedOverlay;
import com.drararix.taxi.model.TaxiRank;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * An activity which displays all the available taxi ranks on a map
 */
public class TaxiRanksMapActivity extends MapActivity implements View.OnClickListener {

	private static final Logger logger = Logger.getLogger(TaxiRanksMapActivity.class.getName(), Constants.LOG_LEVEL);

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	protected static final int DIALOG_GPS_DISABLED = 1;

	/**
	 * Null until the background task has loaded the ranks, and stays null if loading them fails.
	 */
	protected TaxiRankItemizedOverlay taxiRankItemizedOverlay;

	// The MapView, MapController and (User) LocationOverlay
	protected MapView mapView;

	protected MapController mapController;

	protected MyLocationOverlay myLocationOverlay;

	/**
	 * Address popup inflated once in onCreate and handed to AddressOverlay; its select button
	 * routes back to onClick.
	 */
	protected View popupTextView;

	/**
	 * Read from the starting intent's extras and false when the extra is missing; it gates the
	 * address overlays and the GPS warning.
	 */
	protected boolean pickMode;

	/**
	 * Created only in pick mode, and only if the whitelisted postal codes loaded; otherwise null,
	 * which disables address search.
	 */
	protected AddressOverlay addressOverlay;

	/**
	 * Created only in pick mode while DataManager reports a restricted time period; when null, no
	 * area is excluded from address search.
	 */
	protected RestrictedAreaOverlay restrictedAreaOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		// Overlays are cleared before any are added, so the list later holds the location overlay
		// followed by whatever the task adds.
		mapView.getOverlays().clear();

		popupTextView = getLayoutInflater().inflate(R.layout.view_map_popup_address, mapView, false);
		popupTextView.findViewById(R.id.button_select).setOnClickListener(this);
		findViewById(R.id.adress_okbtn).setOnClickListener(this);

		// If this activity is started with the pickmode set to true, and GPS is
		// disabled, we display a dialog which links to the location source
		// settings
		pickMode = getIntent().getBooleanExtra(Constants.BUNDLE_MODE_PICK, false);

		mapView.invalidate();

		mapController = mapView.getController();
		mapController.setZoom(17); // Initial zoom level
		// mapController must be assigned before this, because the first-fix callback uses it to
		// animate to the user.
		addMyLocationOverlay();

		if (pickMode && isGpsDisabled()) {
			showDialog(DIALOG_GPS_DISABLED);
		}

		// Overlays are loaded off the UI thread; a first fix may arrive before or after they
		// exist.
		new TaxiRankAsyncTask().execute();

		// Default result, so leaving by back or via the taxi rank details path reports
		// cancellation; only onClick's final branch sets RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	protected boolean isGpsDisabled() {
		// True only when a GPS provider exists and is switched off; a missing location service or
		// provider yields false, so no warning is shown.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
				&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Location and compass updates run only while the activity is in the foreground, paired with
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
	}

	@Override
	protected void onPause() {
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		super.onPause();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.change_map_mode);
		return true;
	}

	/**
	 * Only one menu item exists, so any selection toggles between satellite and map view.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		mapView.setSatellite(!mapView.isSatellite());
		return true;
	}

	/**
	 * Creates the GPS disabled dialog, or returns null for unknown ids.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GPS_DISABLED:
			// If the GPS disabled-dialog for this activity has been disabled by
			// the user, we return null
			final TaxiSettings settings = new TaxiSettings(getApplicationContext());
			// Returns null when the user earlier chose "don't show again" in this dialog's neutral
			// button.
			if (!settings.shouldDisplayGpsDisabledWarning()) {
				dialog = null;
			} else {
				dialog = new AlertDialog.Builder(this).setTitle(R.string.gps_disabled)
						.setMessage(R.string.gps_disabled_message).setCancelable(true)
						.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// A device may lack an activity for location source settings; a
								// long toast is shown instead of crashing.
								try {
									startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getApplicationContext(),
											R.string.unable_to_open_location_source_settings, Toast.LENGTH_LONG)
											.show();
								}
							}
						}).setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Don't show this dialog in the future
								settings.setShouldDisplayGpsDisabledWarning(false);
								// commitChanges persists the preference, so later launches skip
								// the dialog via the check in onCreateDialog.
								settings.commitChanges();
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create();
			}
		}
		return dialog;
	}

	protected void addMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
		// The runnable fires once, on the first location fix; it centres the map on the user, and
		// a NullPointerException from the maps library is logged and ignored.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint myLocation = myLocationOverlay.getMyLocation();
				logger.debug("First fix. Animating to " + myLocation);
				try {
					mapController.animateTo(myLocation);
				} catch (NullPointerException e) {
					logger.error("Got NullPointerException from Google Maps when trying to animate to " + myLocation
							+ ". Ignoring.");
				}
				// Posted to the UI thread because both calls touch overlays and the map
				// controller.
				runOnUiThread(new Runnable() {
					public void run() {
						searchForAddress();
						zoomAndPanToFitUserAndClosestRank();
					}
				});
			}
		});
		mapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * Zooms and pans the map to display both the user and the closest taxi
	 * stop. Only if not pickmode and the user location is available.
	 */
	private void zoomAndPanToFitUserAndClosestRank() {
		// Does nothing until the ranks overlay exists and a location is known; onPostExecute
		// retries it after loading.
		if (!pickMode) {
			if (taxiRankItemizedOverlay != null) {
				GeoPoint myLocation = myLocationOverlay.getMyLocation();
				if (myLocation != null) {
					List<TaxiRank> taxiRanks = taxiRankItemizedOverlay.getTaxiRanks();
					if (taxiRanks != null) {
						// Find the closest taxi rank to the user location
						float distance = -1;
						TaxiRank closestTaxiRank = null;
						// GeoPoint stores microdegrees; dividing by 1E6 gives the degrees
						// Location.distanceBetween expects.
						double myLocationLatitude = myLocation.getLatitudeE6() / 1E6;
						double myLocationLongitude = myLocation.getLongitudeE6() / 1E6;
						float[] outDistance = new float[1];
						for (TaxiRank taxiRank : taxiRanks) {
							Location.distanceBetween(myLocationLatitude, myLocationLongitude,
									taxiRank.getLatitude(), taxiRank.getLongitude(), outDistance);
							// -1 marks "no rank seen yet", so the first rank is always taken and
							// later ones replace it only if strictly closer; an empty list leaves
							// closestTaxiRank null.
							if (distance == -1 || distance > outDistance[0]) {
								distance = outDistance[0];
								closestTaxiRank = taxiRank;
							}
						}
						logger.debug("Closest rank to [" + myLocationLatitude + "," + myLocationLongitude
								+ "] was [" + closestTaxiRank + "] with distance [" + distance + "] meters.");
						if (closestTaxiRank != null) {
							// Span is twice the degree difference, in microdegrees, leaving room
							// on each side of the centre: a 0.005° latitude gap gives 2 × 0.005 ×
							// 1E6 = 10000, and a 0.01° longitude gap gives 20000.
							mapController.zoomToSpan(
									(int) (2 * Math.abs(myLocationLatitude - closestTaxiRank.getLatitude()) * 1E6),
									(int) (2 * Math.abs(myLocationLongitude - closestTaxiRank.getLongitude()) * 1E6));
						}
					}
				}
			}
		}
	}

	/**
	 * We call this method to search for an address in pickmode, only if the
	 * user hasn't already tapped the map to pick an address.
	 */
	private void searchForAddress() {
		// Runs only in pick mode with a loaded address overlay and a known location, and skips
		// positions inside the restricted area.
		if (addressOverlay != null) {
			GeoPoint myLocation = myLocationOverlay.getMyLocation();
			if (myLocation != null) {
				if (restrictedAreaOverlay == null || !restrictedAreaOverlay.isGeoPointInRestrictedArea(myLocation)) {
					addressOverlay.searchForAddressIfUserHasNotTappedMap(myLocation);
				}
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/* ************************************************************
	 * Load TaxiRanks task
	 */

	public class TaxiRankAsyncTask extends AsyncTask<Void, String, Void> {

		/**
		 * Tells the user that loading has started; failures are reported later through
		 * publishProgress.
		 */
		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplicationContext(), R.string.fetching_taxi_stops, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<Overlay> mapOverlays = mapView.getOverlays();

			// In pick mode the address and restricted-area overlays are tried independently, so a
			// failure in one still lets the other and the ranks load.
			if (pickMode) {
				// Fetch allowed postal codes
				try {
					addressOverlay = new AddressOverlay(popupTextView, mapView,
							findViewById(R.id.layout_adress), DataManager.getInstance(
									getApplicationContext().getString(R.string.taxi_central_id))
									.getWhitelistedPostalCodes());
					mapOverlays.add(addressOverlay);
				} catch (DataException e) {
					logger.error("Got DataException while trying to load allowed postal codes. User won't be able to pick addresses.");
					// Routed through publishProgress because toasts must be shown on the UI
					// thread, from onProgressUpdate.
					publishProgress(getString(R.string.unable_to_fetch_postal_codes,
							getString(R.string.taxi_central_name), getString(R.string.phone_number)));
				}
				try {
					// The restricted-area overlay is built only while DataManager reports a
					// restricted time period.
					if (DataManager.getInstance(getApplicationContext().getString(R.string.taxi_central_id))
							.isNowInARestrictedTimePeriod()) {
						restrictedAreaOverlay = new RestrictedAreaOverlay(mapView.getProjection(), 
								DataManager.getInstance(
										getApplicationContext().getString(R.string.taxi_central_id))
										.getRestrictedArea());
						mapOverlays.add(restrictedAreaOverlay);
					}
				} catch (DataException e) {
					logger.error("Got DataException while trying to load restricted areas. Skipping overlay.");
				}
			}

			// Rank loading runs in every mode; on a DataException the overlay stays null and the
			// failure is reported as a toast.
			try {
				TextView taxiRankPopupTextView = (TextView) getLayoutInflater().inflate(
						R.layout.view_map_popup_taxirank, mapView, false);
				// Tapping the rank popup reaches onClick, which opens the selected rank's details.
				taxiRankPopupTextView.setOnClickListener(TaxiRanksMapActivity.this);

				Drawable drawable = getResources().getDrawable(R.drawable.icon_taxi_map);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				taxiRankItemizedOverlay = new TaxiRankItemizedOverlay(drawable, DataManager.getInstance(
						getApplicationContext().getString(R.string.taxi_central_id)).getTaxiRanks(), mapView,
						taxiRankPopupTextView);
				mapOverlays.add(taxiRankItemizedOverlay);
			} catch (DataException e) {
				logger.error("Got exception while trying to fetch taxi stops.", e);
				publishProgress(getString(R.string.fetching_taxi_stops_failed));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the first fix arrived before the ranks were loaded, the zoom at first fix
			// returned early on a null overlay, so it is tried again here, on the UI thread.
			zoomAndPanToFitUserAndClosestRank();
			searchForAddress();
			// Redraws the map so overlays added from the background thread become visible.
			mapView.invalidate();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Each message is shown as its own short toast.
			for (String message : values) {
				Toast.makeText(TaxiRanksMapActivity.this, message, Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Handles all in-layout click events.
	 */
	public void onClick(View v) {
		logger.debug("onClick:" + v.getId());
		switch (v.getId()) {
		// Opens details for the rank currently selected in the overlay, then returns so the
		// activity stays open.
		case R.id.textview_map_popup_taxirank:
			TaxiRank selectedTaxiRank = taxiRankItemizedOverlay.getSelectedTaxiRank();
			if (selectedTaxiRank != null) {
				Intent intent = new Intent(getApplicationContext(), TaxiRankDetailsActivity.class);
				intent.putExtra(Constants.BUNDLE_TAXI_RANK_NAME, selectedTaxiRank.getPlace());
				intent.putExtra(Constants.BUNDLE_TAXI_RANK_LATITUDE, selectedTaxiRank.getLatitude());
				intent.putExtra(Constants.BUNDLE_TAXI_RANK_LONGITUDE, selectedTaxiRank.getLongitude());
				startActivity(intent);
			}
			return;
		// The OK button copies the typed street number into the selected address, then falls
		// through. Other ids, such as the popup's select button, skip straight to returning the
		// address unchanged.
		case R.id.adress_okbtn:
			// Get the street number from the text field
			String streetNo = ((EditText) findViewById(R.id.adress_streetnumber)).getText().toString();
			addressOverlay.getSelectedAddress().setStreetNo(streetNo);
		}
		// Else we simply act as if user clicked ok:
		setResult(RESULT_OK, MainActivity.getIntent(addressOverlay.getSelectedAddress()));
		// Ends the pick flow; the caller receives RESULT_OK with the intent built by
		// MainActivity.getIntent from the selected address.
		finish();
	}
}
