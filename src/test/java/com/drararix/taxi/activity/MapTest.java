/*
 * Drives the map screens under Robolectric with native graphics: the ranks tab, the address picker
 * opened from the order screen, and the map that follows an assigned taxi. The static helpers gps
 * and restrictedHours set up the location service and TaxiCentral's restricted hours before a test
 * starts the main screen, and FlightTest uses them too. tap pans the MapView to a point and posts
 * a touch down and up there. shown tells whether a point falls inside the view's pixel bounds.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drararix.taxi.Host;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TaxiCentral;

/**
 * The ranks map, picking an address on the map, and the assigned taxi's map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /** The GPS is on, or off; when on, it knows the user at the point. */
    static void gps(boolean enabled, double latitude, double longitude) {
        // Both location permissions are granted on every call, so only the enabled flag decides
        // whether the app sees GPS as on.
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        // A last known location is set only when GPS is enabled, stamped with the current time.
        if (enabled) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    /** The central's restricted hours, as hours from now. */
    static void restrictedHours(int from, int to) {
        // Each end is the current time plus the given hours, at 3600000 ms per hour, formatted as
        // HH:mm; at 14:20, from -1 and to 1 give 13:20 and 15:20, so now falls inside the window.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        TaxiCentral.setRestrictedHours(format.format(new Date(System.currentTimeMillis() + from * 3600000L)),
                format.format(new Date(System.currentTimeMillis() + to * 3600000L)));
    }

    private static GeoPoint point(double latitude, double longitude) {
        // GeoPoint takes microdegrees as ints, so 59.9497 becomes about 59949700; the cast
        // truncates toward zero.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    private static boolean shown(MapView map, GeoPoint point) {
        // The point counts as shown when its pixel lies from 0 inclusive up to the view's width
        // and height exclusive.
        Point pixel = map.getProjection().toPixels(point, null);
        return pixel.x >= 0 && pixel.y >= 0 && pixel.x < map.getWidth() && pixel.y < map.getHeight();
    }

    /** The user pans the map to the point and taps dy pixels below it; the touch comes as a message, after a frame. */
    private static void tap(MapView map, double latitude, double longitude, int dy) {
        GeoPoint point = point(latitude, longitude);
        // The projection is read only after animateTo and an idle pass, so the pixel matches the
        // moved map; a negative dy taps above the point.
        map.getController().animateTo(point);
        Host.idle();
        Point pixel = map.getProjection().toPixels(point, null);
        pixel.y += dy;
        // Down and up are posted to the view's queue at the same pixel, 50 ms apart in event time,
        // so they make a tap rather than a drag; the following idle pass delivers them.
        map.post(() -> {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        });
        Host.idle();
    }

    private static String text(TaxiRanksMapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void theRanksShowFittedToTheUserAndClosestRankAndARankOpensDirections() throws Exception {
        // The user stands near the Strømmen Storsenter rank. The map is awaited until that rank is
        // in view, then five ranks must be present while a rank farther east stays outside the
        // fitted view.
        gps(true, 59.9480, 11.0080);
        MainActivity main = Host.main();
        TaxiRanksMapActivity ranks = Host.tab(main, "ranks");
        Host.waitFor(() -> ranks.taxiRankItemizedOverlay != null && shown(ranks.mapView, point(59.9497, 11.0105)));
        assertEquals(5, ranks.taxiRankItemizedOverlay.size());
        assertFalse(shown(ranks.mapView, point(59.9470, 11.0400)));

        // Tapping 10 pixels above the rank's point opens its popup, whose click leads to the
        // rank's details.
        tap(ranks.mapView, 59.9497, 11.0105, -10);
        TextView popup = (TextView) ranks.mapView.findViewById(R.id.textview_map_popup_taxirank);
        assertEquals("Strømmen Storsenter HPL", popup.getText());
        popup.performClick();
        TaxiRankDetailsActivity details = Host.next();
        assertEquals("Strømmen Storsenter stop", ((TextView) details.findViewById(R.id.textview_header)).getText());
        details.findViewById(R.id.button_description).performClick();
        // The description button starts an intent with the user's GPS point as start and the rank
        // as destination, in walking mode.
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?dirflg=w&saddr=59.948,11.008&daddr=59.9497,11.0105",
                directions.getDataString());
    }

    @Test
    public void inTheRestrictedHoursTheUserIsLookedUpATapInTheAreaIsRefusedAndAServedAddressReturnsToTheOrder()
            throws Exception {
        // Now lies inside a window from an hour ago to an hour ahead, so the map must carry the
        // restricted-area overlay.
        restrictedHours(-1, 1);
        gps(true, 59.9535, 11.0420);
        MainActivity main = Host.main();
        OrderTaxiActivity order = OrderTest.orderScreen(main, R.id.button_order_now);
        order.findViewById(R.id.button_gps).performClick();
        TaxiRanksMapActivity map = Host.next();
        Host.waitFor(() -> "Voldgata".equals(text(map, R.id.adress_streetname)));
        assertTrue(map.restrictedAreaOverlay != null);

        // A tap inside the restricted area is refused with a toast and the street stays Voldgata;
        // a tap farther out is looked up and fills in Nesveien.
        tap(map.mapView, 59.9560, 11.0500, 0);
        assertEquals(main.getString(R.string.can_not_order_to_this_area), ShadowToast.getTextOfLatestToast());
        assertEquals("Voldgata", text(map, R.id.adress_streetname));
        tap(map.mapView, 59.9620, 11.0600, 0);
        Host.waitFor(() -> "Nesveien".equals(text(map, R.id.adress_streetname)));
        ((EditText) map.findViewById(R.id.adress_streetnumber)).setText("12");
        map.findViewById(R.id.adress_okbtn).performClick();
        Host.result(order, map);
        assertEquals("Nesveien 12", order.selectedAddress.getStreetAndNumber());
        assertEquals("2004", order.selectedAddress.getPostalCode());
    }

    @Test
    public void withTheGpsOffTheDialogShowsAndATapOutsideTheServedCodesIsRefused() throws Exception {
        restrictedHours(1, 2);
        // With GPS off, opening the map shows the disabled dialog, and its neutral button turns
        // the warning off in the settings.
        gps(false, 0, 0);
        MainActivity main = Host.main();
        OrderTaxiActivity order = OrderTest.orderScreen(main, R.id.button_order_now);
        order.findViewById(R.id.button_gps).performClick();
        TaxiRanksMapActivity map = Host.next();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.gps_disabled), shadowOf(gpsOff).getTitle().toString());
        gpsOff.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(new TaxiSettings(main).shouldDisplayGpsDisabledWarning());

        Host.waitFor(() -> map.taxiRankItemizedOverlay != null);
        // The point lies outside the served postal codes, so the pick ends in a toast and the OK
        // button stays hidden.
        tap(map.mapView, 60.1420, 11.1750, 0);
        Host.waitFor(() -> main.getString(R.string.can_not_order_taxi_in_this_area).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.findViewById(R.id.adress_okbtn).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theTaxiMapShowsTheAssignedTaxiMovingTowardThePickup() throws Exception {
        MainActivity main = Host.main();
        // After ordering to Nesveien, the services run at most five times, stopping as soon as the
        // stored order has an assigned taxi.
        OrdersActivity orders = OrderTest.orderNow(main, "nesveien");
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(main).open();
        for (int i = 0; i < 5 && databaseAdapter.getOrders().get(0).getAssignedTaxi() == null; i++) {
            Host.runServices();
        }
        OrderTest.row(orders, R.id.layout_active_orders).performClick();
        OrderDetailActivity detail = Host.next();
        detail.findViewById(R.id.button_locate).performClick();
        TaxiLocationMapActivity map = Host.next();
        // The test waits for a first taxi position and then for a different GeoPoint instance,
        // compared by reference, so at least one update has arrived.
        Host.waitFor(() -> map.lastGeoPoint != null);
        GeoPoint first = map.lastGeoPoint;
        Host.waitFor(() -> map.lastGeoPoint != first);
        // The taxi image must be attached directly to the map view.
        assertTrue(map.taxiImageView.getParent() == map.mapView);
        float[] before = new float[1], after = new float[1];
        // Distances in metres, in index 0, from the first and the latest position to the Nesveien
        // point; a smaller later distance means the taxi moved toward the pickup.
        Location.distanceBetween(first.getLatitudeE6() / 1E6, first.getLongitudeE6() / 1E6, 59.9620, 11.0600, before);
        Location.distanceBetween(map.lastGeoPoint.getLatitudeE6() / 1E6, map.lastGeoPoint.getLongitudeE6() / 1E6,
                59.9620, 11.0600, after);
        assertTrue(after[0] < before[0]);
    }
}
