// A small stand-in for the Google Maps v1 class MapController, written for this app.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Clamped to 1..21. */
    public void setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
    }

    /** Centres the map on the point at once; null is ignored. */
    public void animateTo(GeoPoint point) {
        if (point != null) {
            mapView.setCentre(point);
        }
    }

    /**
     * Takes the largest zoom at which the spans, around the current centre, fit the view; before
     * the map is laid out, once it is.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        if (width == 0 || height == 0) {
            mapView.pendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        double latitude = mapView.getCentre().getLatitudeE6() / 1E6;
        double halfLat = Math.abs(latSpanE6) / 2E6;
        double spanX = Math.abs(lonSpanE6) / 1E6 / 360;
        double spanY = MapView.mercatorY(latitude - halfLat) - MapView.mercatorY(latitude + halfLat);
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            double scale = 256.0 * (1L << zoom);
            if (spanX * scale <= width && spanY * scale <= height) {
                break;
            }
            zoom--;
        }
        mapView.setZoom(zoom);
    }
}
