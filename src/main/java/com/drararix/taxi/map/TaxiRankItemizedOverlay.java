/*
 * Shows each taxi rank from a list as a map marker. When one is tapped, it remembers that marker's
 * index and shows the rank's place name in a popup above it. Marker i always matches list entry i,
 * because createItem and onTap both read taxiRankList at the same index.
 */
package com.drararix.taxi.map;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.model.TaxiRank;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class TaxiRankItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	protected List<TaxiRank> taxiRankList;
	protected MapView mapView;
	protected TextView popupTextView;
	protected int selectedTaxiRank = -1;

	private static final Logger logger = Logger.getLogger(TaxiRankItemizedOverlay.class.getName(), Constants.LOG_LEVEL);

	public TaxiRankItemizedOverlay(Drawable defaultMarker, List<TaxiRank> taxiRankList, MapView mapView,
			TextView popupTextView) {
		// boundCenterBottom anchors each marker's bottom centre on its point.
		super(boundCenterBottom(defaultMarker));
		this.taxiRankList = taxiRankList;
		this.mapView = mapView;
		this.popupTextView = popupTextView;
		// populate() calls size() and createItem(), so it must run after taxiRankList is set.
		populate();
	}

	@Override
	protected boolean onTap(int i) {

		logger.debug("onTap(" + i + ")");
		selectedTaxiRank = i;
		TaxiRank taxiRank = taxiRankList.get(i);

		// The popup is removed before it is added again, so the same view can move to the newly
		// tapped rank.
		mapView.removeView(popupTextView);

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				getGeoPoint(taxiRank.getLatitude(), taxiRank.getLongitude()), 0, -55,
				MapView.LayoutParams.BOTTOM_CENTER);
		popupTextView.setText(taxiRank.getPlace());
		mapView.addView(popupTextView, params);
		mapView.invalidate();

		return true;
	}

	@Override
	protected OverlayItem createItem(int i) {
		TaxiRank taxiRank = taxiRankList.get(i);
		return new OverlayItem(getGeoPoint(taxiRank.getLatitude(), taxiRank.getLongitude()), taxiRank.getPlace(), null);
	}

	@Override
	public int size() {
		return taxiRankList.size();
	}

	protected GeoPoint getGeoPoint(double lat, double lng) {
		// Degrees are multiplied by 1000000 and truncated toward zero; 59.5 becomes 59500000.
		return new GeoPoint((int) (lat * 1000000), (int) (lng * 1000000));
	}

	public TaxiRank getSelectedTaxiRank() {
		// Returns null while no rank has been tapped (index -1), or if the list has since shrunk
		// below the stored index.
		if (selectedTaxiRank >= 0 && selectedTaxiRank < taxiRankList.size()) {
			return taxiRankList.get(selectedTaxiRank);
		} else {
			return null;
		}
	}

	public List<TaxiRank> getTaxiRanks() {
		return taxiRankList;
	}
}
