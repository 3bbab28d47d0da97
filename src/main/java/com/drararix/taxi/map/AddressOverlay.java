/*
 * Lets the user pick an address by tapping the map. An accepted tap starts a background lookup
 * that turns the point into an address and checks its postal code against a whitelist. On success
 * it fills the street and number views and pins the popup at that point. Each new search cancels
 * one that is still running, and the last accepted address stays in selectedAddress for callers.
 */
package com.drararix.taxi.map;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class AddressOverlay extends Overlay {
	protected MapView mapView;
	protected View popupView;
	protected View adressView;
	protected List<String> whitelistedPostalCodes;
	/**
	 * Set on the first accepted tap and never cleared here, which turns
	 * searchForAddressIfUserHasNotTappedMap into a no-op from then on.
	 */
	protected boolean userHasTappedOverlay;
	protected AddressSearchTask addressSearchTask;
	protected Button okBtn;
	protected EditText streetNo;
	protected TextView streetAdress;
	/**
	 * Written only on a successful lookup, so a later failed search leaves the earlier address in
	 * place.
	 */
	protected Address selectedAddress;

	public AddressOverlay(View popupView, MapView mapView, View adressView, List<String> whitelistedPostalCodes) {
		this.popupView = popupView;
		this.mapView = mapView;
		this.adressView = adressView;
		this.whitelistedPostalCodes = whitelistedPostalCodes;

		LinearLayout textLayout = (LinearLayout) popupView.findViewById(R.id.map_popup_text_layout);
		textLayout.setVisibility(View.GONE);

		okBtn = (Button) adressView.findViewById(R.id.adress_okbtn);
		streetNo = (EditText) adressView.findViewById(R.id.adress_streetnumber);
		streetAdress = (TextView) adressView.findViewById(R.id.adress_streetname);

	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean result = true;
		// Below zoom 16 the tap is refused with a hint and false is returned, so the map or other
		// overlays can still handle it.
		if (mapView.getZoomLevel() >= 16) {
			userHasTappedOverlay = true;
			searchForAddress(p);
		} else {
			Toast.makeText(mapView.getContext(), R.string.zoom_to_pick_address, Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	protected void searchForAddress(GeoPoint p) {
		// If existing AsyncTask from prior taps is still running we should
		// cancel it
		if (addressSearchTask != null && addressSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(false) lets a running lookup finish, but AsyncTask then skips its
			// onPostExecute, so a slow old result cannot overwrite a newer one.
			addressSearchTask.cancel(false);
		}
		// An AsyncTask can execute only once, so each search needs a fresh instance.
		addressSearchTask = new AddressSearchTask(mapView.getContext());
		addressSearchTask.execute(p);
	}

	protected class AddressSearchTask extends AsyncTask<GeoPoint, Integer, String> {
		protected Context context;
		protected GeoPoint geoPoint;

		public AddressSearchTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			okBtn.setVisibility(View.INVISIBLE);
			streetNo.setVisibility(View.GONE);
			streetAdress.setVisibility(View.VISIBLE);
			streetAdress.setText(R.string.fetching_address);

			// Runs on the UI thread before the lookup; the popup stays off the map until a new
			// result places it again.
			mapView.removeView(popupView);
		}

		@Override
		protected String doInBackground(GeoPoint... geoPoint) {
			if (geoPoint != null && geoPoint.length > 0) {
				this.geoPoint = geoPoint[0];

				try {
					DataManager dataManager = DataManager.getInstance(context.getString(R.string.taxi_central_id));
					// GeoPoint holds microdegrees, so dividing by 1000000 gives degrees; 59900000
					// becomes 59.9.
					Address address = dataManager.getAddress(((double) this.geoPoint.getLatitudeE6() / 1000000),
							((double) this.geoPoint.getLongitudeE6() / 1000000));
					if (address != null) {
						// Addresses outside the whitelisted postal codes are refused with a toast
						// instead of being selected.
						if (whitelistedPostalCodes.contains(address.getPostalCode())) {
							address.setMunicipalityCode("-1");
							address.setLatitude(((double) this.geoPoint.getLatitudeE6() / 1000000));
							address.setLongitude(((double) this.geoPoint.getLongitudeE6() / 1000000));
							selectedAddress = address;
							return address.getStreetAndNumber();
						} else {
							// Progress values are string resource ids that onProgressUpdate shows
							// as toasts on the UI thread; every failure path then returns null.
							publishProgress(R.string.can_not_order_taxi_in_this_area);
						}
					} else {
						publishProgress(R.string.invalid_address);
					}
				} catch (DataException e) {
					publishProgress(R.string.fetching_address_failed);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				okBtn.setVisibility(View.VISIBLE);
				streetNo.setVisibility(View.VISIBLE);
				streetAdress.setText(selectedAddress.getStreet());
				streetNo.setText(selectedAddress.getStreetNo());

				// Anchors the popup's bottom centre at the tapped point, shifted by (0, 5) pixels.
				MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, geoPoint, 0, 5, MapView.LayoutParams.BOTTOM_CENTER);

				mapView.addView(popupView, params);
				mapView.invalidate();

			} else {
				okBtn.setVisibility(View.INVISIBLE);
				streetNo.setVisibility(View.GONE);
				streetAdress.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... stringResId) {
			for (Integer id : stringResId) {
				Toast toast = Toast.makeText(context, context.getString(id), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Starts a search from code only while the user has made no accepted tap, so the user's own
	 * choice is not replaced.
	 */
	public void searchForAddressIfUserHasNotTappedMap(GeoPoint geoPoint) {
		if (!userHasTappedOverlay) {
			searchForAddress(geoPoint);
		}
	}

	public Address getSelectedAddress() {
		return selectedAddress;
	}

}
