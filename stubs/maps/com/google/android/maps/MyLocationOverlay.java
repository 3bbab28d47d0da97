// A small stand-in for the Google Maps v1 class MyLocationOverlay, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Follows the LocationManager and draws the user's location as a blue dot. No compass. */
public class MyLocationOverlay extends Overlay {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context context;
    private final MapView mapView;
    private final List<Runnable> firstFixTasks = new ArrayList<>();
    private volatile GeoPoint myLocation;

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            setLocation(location);
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Takes the newest last known location, then asks each enabled provider for updates on the
     * calling thread's looper. Returns true when some provider was asked.
     */
    public boolean enableMyLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No such provider, or no permission.
            }
        }
        if (last != null) {
            setLocation(last);
        }
        boolean enabled = false;
        for (String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000, 0, listener);
                    enabled = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No such provider, or no permission.
            }
        }
        return enabled;
    }

    public void disableMyLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
    }

    public boolean enableCompass() {
        // No compass.
        return false;
    }

    public void disableCompass() {
        // No compass.
    }

    /** The last known location, or null before the first fix. */
    public GeoPoint getMyLocation() {
        return myLocation;
    }

    /** Runs the task now when a fix is known (and returns true), else at the first fix. */
    public boolean runOnFirstFix(Runnable task) {
        synchronized (firstFixTasks) {
            if (myLocation == null) {
                firstFixTasks.add(task);
                return false;
            }
        }
        task.run();
        return true;
    }

    private void setLocation(Location location) {
        List<Runnable> tasks;
        synchronized (firstFixTasks) {
            myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
                    (int) Math.round(location.getLongitude() * 1E6));
            tasks = new ArrayList<>(firstFixTasks);
            firstFixTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
        mapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint location = myLocation;
        if (shadow || location == null) {
            return;
        }
        Point p = mapView.getProjection().toPixels(location, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
    }
}
