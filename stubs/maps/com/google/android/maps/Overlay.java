// A small stand-in for the Google Maps v1 class Overlay, written for this app.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn on a MapView that may take taps. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the tap was handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
