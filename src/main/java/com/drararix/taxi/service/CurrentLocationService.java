package com.drararix.taxi.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;

public class CurrentLocationService extends Service implements LocationListener {
    /**
     * Updates are requested at most every 60 s and only after 10 m of movement.
     */
    protected static final int LISTENER_INTERVAL = 60 * 1000;
    protected static final int LISTENER_DISTANCE = 10;
    /**
     * This is 120 000 ms. A fix this much newer always wins, and one this much older always loses.
     */
    private static final int SIGNIFICANT_TIME_DELTA = 2 * 60 * 1000;
    //TwoMinutes

    private static final Logger logger = Logger.getLogger(CurrentLocationService.class.getName(), Constants.LOG_LEVEL);
    // Service
    private LocationBinder locationBinder = new LocationBinder();

    private LocationManager locationManager;

    // Cached values.
    private Location currentLocation;


    @Override
    public void onCreate() {
        super.onCreate();
        initLocationManager();
    }

    public IBinder onBind(Intent intent) {
        // Updates run only while a client is bound, and onUnbind removes them.
        startReceivingLocationUpdates();
        return locationBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        stopReceivingLocationUpdates();
        // Returning false means onRebind is not requested.
        return false;
    }

    /**
     * Initiates the locationManager. Called from onCreate().
     */
    protected void initLocationManager() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // Network and GPS are read in separate try blocks so that a failing provider does
                // not skip the other one.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                logger.warn("Got exception while trying to get last know location for the [" + LocationManager.NETWORK_PROVIDER + "] provider.");
            }
            try {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // GPS replaces the network fix only if isBetterLocation prefers it. With no
                // network fix it is taken as is, even if null.
                if (isBetterLocation(gpsLocation, currentLocation)) {
                    currentLocation = gpsLocation;
                }
            } catch (Exception e) {
                logger.warn("Got exception while trying to get last know location for the [" + LocationManager.GPS_PROVIDER + "] provider.");
            }
        } else {
            logger.error("LocationManager is [null]. Unable to locate user.");
        }

        // If no last known location, set current location to a default position.
        if (currentLocation == null) {
            // After this, currentLocation is never null, because onLocationChanged only replaces
            // it with a non-null better fix.
            currentLocation = new Location(LocationManager.NETWORK_PROVIDER);
            currentLocation.setLatitude(60.398);
            currentLocation.setLongitude(5.322);
        }
    }


    /**
     * Starts receiving location updates from the location managers.
     */
    protected void startReceivingLocationUpdates() {
        if (locationManager != null) {
            // Register the listener with the Location Manager to receive location updates.
            try {
                // Only providers enabled at this moment are registered. Enabling one later has no
                // effect, since onProviderEnabled does nothing.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LISTENER_INTERVAL, LISTENER_DISTANCE, this);
                    logger.debug("Started requesting location updates using [" + LocationManager.NETWORK_PROVIDER + "] provider.");
                }
            } catch (Exception e) {
                logger.error("Got exception while trying to request location updates using [" + LocationManager.NETWORK_PROVIDER + "] provider.", e);
            }

            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LISTENER_INTERVAL, LISTENER_DISTANCE, this);
                    logger.debug("Started requesting location updates using [" + LocationManager.GPS_PROVIDER + "] provider.");
                }
            } catch (Exception e) {
                logger.error("Got exception while trying to request location updates using [" + LocationManager.GPS_PROVIDER + "] provider.", e);
            }
        }
    }

    /**
     * Asks the location managers to stop sending updates events.
     */
    protected void stopReceivingLocationUpdates() {
        if (locationManager != null) {
            // This removes the registrations for both providers, since the same listener was used
            // for each.
            locationManager.removeUpdates(this);
        }
    }

    public void onLocationChanged(Location location) {
        if (isBetterLocation(location, currentLocation)) {
            currentLocation = location;
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing.
    }

    public void onProviderEnabled(String provider) {
        // Nothing.
    }

    public void onProviderDisabled(String provider) {
        // Nothing.
    }

    /**
     * Returns the currently best location.
     *
     * @return The last known location.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;
        // A null current best always loses, even to a null location. Otherwise a null candidate
        // always loses.
        if (currentBestLocation == null) {
            isBetterLocation = true;
        } else if (location == null) {
            isBetterLocation = false;
        } else {
            isBetterLocation = false;
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA;
            boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved.
            if (isSignificantlyNewer) {
                isBetterLocation = true;
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                }
            }
        }
        return isBetterLocation;
    }

    /**
     * Checks whether two providers are the same
     *
     * @param provider1 Provider 1.
     * @param provider2 Provider 2.
     * @return <code>Boolean</code> true if the provider are the same or if both are null.
     */
    protected boolean isSameProvider(String provider1, String provider2) {
        // This comparison is null-safe, and two null providers count as the same.
        return (provider1 == null) ? provider2 == null : provider1.equals(provider2);
    }

    /**
     * The binder which is returned on an onBind() call.
     * Will allow the users of the service to interact with our instance of the service.
     */
    public class LocationBinder extends Binder {

        public CurrentLocationService getService() {
            // Clients get the service instance itself and call getCurrentLocation on it directly.
            return CurrentLocationService.this;
        }
    }
}
