/*
 * Calls isBetterLocation on a CurrentLocationService created with new and never started. It passes
 * locations built from a provider, an age in seconds and an accuracy in metres, and checks each
 * decision.
 */
package com.drararix.taxi.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CurrentLocationService's choice of the better of two locations.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationServiceTest {

    private final CurrentLocationService service = new CurrentLocationService();

    private static Location location(String provider, long secondsAgo, float accuracy) {
        Location location = new Location(provider);
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
        location.setAccuracy(accuracy);
        return location;
    }

    private boolean better(Location candidate, Location current) {
        return service.isBetterLocation(candidate, current);
    }

    @Test
    public void aLocationWinsByTimeBeyondTwoMinutesElseByAccuracyAndProvider() {
        String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
        // Without a current location anything counts as better, even null, while null never beats
        // an existing location.
        assertTrue(better(null, null));
        assertFalse(better(null, location(gps, 0, 10)));
        // A fix three minutes newer wins despite worse accuracy and another provider, and one
        // three minutes older loses despite better accuracy.
        assertTrue(better(location(network, 0, 900), location(gps, 180, 10)));
        assertFalse(better(location(gps, 180, 5), location(gps, 0, 900)));
        // Within two minutes the more accurate fix wins even when older, and at equal accuracy the
        // newer one wins.
        assertTrue(better(location(gps, 60, 5), location(gps, 0, 10)));
        assertTrue(better(location(gps, 0, 10), location(gps, 60, 10)));
        // A newer fix 90 m less accurate wins only from the same provider; one 290 m less accurate
        // loses even then.
        assertTrue(better(location(gps, 0, 100), location(gps, 60, 10)));
        assertFalse(better(location(network, 0, 100), location(gps, 60, 10)));
        assertFalse(better(location(gps, 0, 300), location(gps, 60, 10)));
    }
}
