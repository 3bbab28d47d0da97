// A small stand-in for the Google Maps v1 interface Projection, written for this app.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between points on the earth and pixels of a MapView. */
public interface Projection {
    /** Fills out (or a new Point when out is null) and returns it. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
