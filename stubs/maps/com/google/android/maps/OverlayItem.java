// A small stand-in for the Google Maps v1 class OverlayItem, written for this app.
package com.google.android.maps;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {
    protected final GeoPoint point;
    protected final String title;
    protected final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }
}
