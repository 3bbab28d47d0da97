/*
 * Covers ordering a taxi and following the order, each test starting from the main screen and its
 * TaxiSettings, both set in setUp. Static helpers make up the shared steps, and the other activity
 * tests reuse them. storeCustomer answers what the first order would ask for, and orderScreen and
 * suggest open the order screen and feed it an address from the suggestions. orderNow chains these
 * into a placed order and returns the orders screen, and databaseCannotOpen breaks the database
 * path. Tests then move the order along through Host.runServices and read its state both from the
 * screens and from DatabaseAdapter.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drararix.taxi.Host;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.search.AddressSearchProvider;
import com.drararix.taxi.settings.TaxiSettings;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ordering a taxi and following the order, from the app's start against the stand-in central.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private MainActivity main;
    private TaxiSettings settings;

    @Before
    public void setUp() throws Exception {
        main = Host.main();
        settings = new TaxiSettings(main);
    }

    /** What the order screen asks for at the first order, as a user gave it once. */
    static void storeCustomer(TaxiSettings settings) {
        // Phone number set and confirmed, name given and e-mail warning marked as shown, then
        // committed together, so the order screen's phone, name and notice prompts are already
        // answered.
        settings.setPhoneNumber("12345678");
        settings.setPhoneNumberConfirmed(true);
        settings.setFirstName("Kari");
        settings.setLastName("Nordmann");
        settings.setEmailWarningShown(true);
        settings.commitChanges();
    }

    static OrderTaxiActivity orderScreen(MainActivity main, int button) throws Exception {
        // The front page tab holds the order buttons; the id passed in chooses between ordering
        // now and pre-ordering.
        Host.tab(main, "frontpage").findViewById(button).performClick();
        return Host.next();
    }

    /** The suggestions that the search box asks the provider for, as the searchable configuration says. */
    static Cursor suggestions(Context context, String query) {
        // Queries the provider at its search-suggest path with the query as the single selection
        // argument; the rows are recent queries followed by the central's addresses.
        return context.getContentResolver().query(Uri.parse("content://" + AddressSearchProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {query}, null);
    }

    /** Picks the first of the central's suggestions for the query, as the search box does. */
    static void suggest(android.app.Activity screen, String query) throws Exception {
        Cursor cursor = suggestions(screen, query);
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        // The loop body is empty: the condition itself steps past rows whose extra data is null,
        // which are recent queries, and stops at the first central address.
        while (cursor.moveToNext() && cursor.getString(column) == null) {
        }
        // The chosen row is turned into an intent and delivered to the screen as a new intent, the
        // way a picked suggestion arrives.
        Host.newIntent(screen, Host.picked(cursor));
    }

    /** Types the name in the screen that the caller opened for it. */
    static void enterName(android.app.Activity caller) throws Exception {
        // Fills in both names and hands EditNameActivity's result back to the caller that opened
        // it.
        EditNameActivity name = Host.next();
        ((EditText) name.findViewById(R.id.txtFirstname)).setText("Kari");
        ((EditText) name.findViewById(R.id.txtLastname)).setText("Nordmann");
        name.findViewById(R.id.button_ok).performClick();
        Host.result(caller, name);
    }

    /** Orders a taxi now to the address that the query finds; answers the orders screen. */
    static OrdersActivity orderNow(MainActivity main, String query) throws Exception {
        // Customer details are stored first, so one press of order now places the order; the
        // screen finishing shows it was sent, and the orders screen opens next.
        storeCustomer(new TaxiSettings(main));
        OrderTaxiActivity screen = orderScreen(main, R.id.button_order_now);
        suggest(screen, query);
        screen.findViewById(R.id.button_order_now).performClick();
        Host.waitFor(screen::isFinishing);
        return Host.next();
    }

    /** Puts a folder where the database file is, so that opening the database fails. */
    static void databaseCannotOpen(Context context) {
        // The database file is deleted and a directory made at its path; mkdirs must succeed, so
        // later opens of "taxi" meet a folder.
        File file = context.getDatabasePath("taxi");
        SQLiteDatabase.deleteDatabase(file);
        assertTrue(file.mkdirs());
    }

    private List<Order> orders() {
        // A new adapter is opened on each call, so every read returns the stored orders as they
        // are at that moment.
        return new DatabaseAdapter(main).open().getOrders();
    }

    static View row(OrdersActivity orders, int group) {
        // Returns the group's child at index 1, where the tests expect the first order's row;
        // getChildAt gives null when the group has fewer children.
        return ((ViewGroup) orders.findViewById(group)).getChildAt(1);
    }

    private void runServicesUntilCompleted() throws Exception {
        // The services run at most ten times, stopping once the first stored order is no longer
        // active, and that order must then be COMPLETED.
        for (int i = 0; i < 10 && orders().get(0).isActive(); i++) {
            Host.runServices();
        }
        assertEquals(OrderState.COMPLETED, orders().get(0).getOrderState());
    }

    @Test
    public void ordersATaxiNowToATypedAddressAskingForPhoneNameAndNotice() throws Exception {
        // With no stored details, the first press asks for the phone number and then opens the
        // name screen, the second shows the notice that is dismissed with its neutral button, and
        // the third places the order.
        OrderTaxiActivity screen = orderScreen(main, R.id.button_order_now);
        Host.newIntent(screen, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kirkegata"));
        SearchActivity search = Host.next();
        Host.waitFor(() -> search.getListAdapter() != null);
        search.getListView().performItemClick(null, 0, 0);
        Host.result(screen, search);
        assertEquals("Kirkegata 15", screen.selectedAddress.getStreetAndNumber());

        screen.findViewById(R.id.button_order_now).performClick();
        Dialog phone = shadowOf(screen).getDialogById(OrderTaxiActivity.DIALOG_PHONE_NUMBER);
        ((EditText) phone.findViewById(R.id.edittext_phone_number)).setText("12345678");
        ((EditText) phone.findViewById(R.id.edittext_phone_number_confirm)).setText("12345678");
        phone.findViewById(R.id.button_ok).performClick();
        enterName(screen);
        screen.findViewById(R.id.button_order_now).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        screen.findViewById(R.id.button_order_now).performClick();
        Host.waitFor(screen::isFinishing);

        OrdersActivity orders = Host.next();
        // The stored order is SUBMITTED and has the uri that the central gave it, and its active
        // row shows the street and number.
        Order order = orders().get(0);
        assertEquals(OrderState.SUBMITTED, order.getOrderState());
        assertNotNull(order.getUri());
        assertEquals("Kirkegata 15", ((TextView) row(orders, R.id.layout_active_orders).findViewById(R.id.textview_line2)).getText());
    }

    @Test
    public void ordersATaxiForLaterAtThePickedTime() throws Exception {
        storeCustomer(settings);
        OrderTaxiActivity screen = orderScreen(main, R.id.button_pre_order);
        suggest(screen, "nesveien");
        // In pre-order mode the order-now button starts out hidden; the pickup time screen is
        // accepted with its default before ordering.
        assertTrue(screen.findViewById(R.id.button_order_now).getVisibility() != View.VISIBLE);
        screen.findViewById(R.id.button_pickup_time).performClick();
        PickupTimeActivity time = Host.next();
        time.findViewById(R.id.button_ok).performClick();
        Host.result(screen, time);
        screen.findViewById(R.id.button_order_now).performClick();
        Host.waitFor(screen::isFinishing);

        // The pickup time is stored in seconds, so now is divided by 1000; the default must lie
        // about 15 minutes ahead, with one minute either side for rounding and elapsed time.
        long minutesAhead = (orders().get(0).getPickupTime() - System.currentTimeMillis() / 1000) / 60;
        assertTrue(minutesAhead >= 14 && minutesAhead <= 16);
    }

    @Test
    public void turningTheScreenWhileTheOrderIsPlacedKeepsTheScreenAndOpensTheOrders() throws Exception {
        storeCustomer(settings);
        Host.tab(main, "frontpage").findViewById(R.id.button_order_now).performClick();
        // The screen is built through an ActivityController from the intent that the front page
        // started, so that a configuration change can be applied to this instance.
        ActivityController<OrderTaxiActivity> controller = Robolectric.buildActivity(OrderTaxiActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        OrderTaxiActivity screen = controller.get();
        suggest(screen, "kirkegata");
        screen.findViewById(R.id.button_order_now).performClick();
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning the screen while the order is sent must keep the same instance, leave the
        // progress dialog closed and still open the orders screen.
        controller.configurationChange(turned);
        Host.waitFor(screen::isFinishing);
        assertSame(screen, controller.get());
        assertFalse(shadowOf(screen).getDialogById(OrderTaxiActivity.DIALOG_ORDERING_PROGRESS).isShowing());
        assertTrue(Host.next() instanceof OrdersActivity);
    }

    @Test
    public void ordersListAndDetailFollowTheStatusToCompletedAndKeepIt() throws Exception {
        OrdersActivity orders = orderNow(main, "kirkegata");
        List<String> lifecycle = new ArrayList<>();
        // A dynamic proxy implements ActivityLifecycleCallbacks and records the callback names for
        // OrderDetailActivity only, leaving out the pre, post and save-state variants so that only
        // the main lifecycle steps are compared.
        main.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (args[0] instanceof OrderDetailActivity && !method.getName().matches(".*(Pre|Post|Save).*")) {
                        lifecycle.add(method.getName());
                    }
                    return null;
                }));
        row(orders, R.id.layout_active_orders).performClick();
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        OrderDetailActivity detail = controller.get();
        // The connection is kept in order to count later how often it was unbound.
        ServiceConnection connection = detail.serviceConnection;
        assertNotNull(detail.findViewById(R.id.button_cancel));

        runServicesUntilCompleted();
        // Paused while active, resumed once completed and paused again: the service was unbound once.
        controller.pause().resume().pause();
        assertEquals(List.of("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
                "onActivityResumed", "onActivityPaused"), lifecycle);
        // Counting occurrences, rather than checking presence, rules out a second unbind of the
        // same connection.
        assertEquals(1, Collections.frequency(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections(),
                connection));
        // Once completed, the active group is hidden and the order appears under completed; the
        // detail shows the taxi and a fare containing 162.
        assertEquals(View.GONE, orders.findViewById(R.id.layout_active_orders).getVisibility());
        assertNotNull(row(orders, R.id.layout_completed_orders));
        assertTrue(((TextView) detail.findViewById(R.id.textview_taxi_id)).getText().toString().startsWith("Taxi "));
        assertTrue(((TextView) detail.findViewById(R.id.textview_fare)).getText().toString().contains("162"));

        // The long click registers the context menu, the delete item is sent directly, and the
        // confirmation's positive button removes the stored order.
        row(orders, R.id.layout_completed_orders).performLongClick();
        orders.onContextItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, orders().size());
    }

    @Test
    public void orderDetailCancelsSendsTheReceiptAndTogglesTheFavourite() throws Exception {
        // A Solheimveien order is cancelled from its detail; after the confirmation the detail
        // finishes and storage is empty again.
        OrdersActivity orders = orderNow(main, "solheimveien");
        row(orders, R.id.layout_active_orders).performClick();
        OrderDetailActivity detail = Host.next();
        detail.findViewById(R.id.button_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(detail::isFinishing);
        assertEquals(0, orders().size());

        orders = orderNow(main, "kirkegata");
        runServicesUntilCompleted();
        row(orders, R.id.layout_completed_orders).performClick();
        detail = Host.next();
        // The favourite toggle stores the order's address, which is then found again by that same
        // address.
        detail.findViewById(R.id.toggle_favourite).performClick();
        assertNotNull(new DatabaseAdapter(main).open().getFavouriteAddress(orders().get(0).getAddress()));

        // The receipt needs an e-mail address from a dialog; the wait ends when an alert titled
        // with the receipt-sent string appears.
        detail.findViewById(R.id.button_send_receipt).performClick();
        Dialog email = shadowOf(detail).getDialogById(OrderDetailActivity.DIALOG_ENTER_EMAIL);
        ((EditText) email.findViewById(R.id.edittext_email)).setText("kari@example.com");
        email.findViewById(R.id.button_ok).performClick();
        Host.waitFor(() -> main.getString(R.string.receipt_was_sent).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void aRejectedOrderRaisesTheAlertOnceOnEachScreenAndIsDropped() throws Exception {
        // One service run turns a Trondheimsvegen order into a rejection; exactly one dialog whose
        // context wraps the detail screen may show, and the order is deleted.
        OrdersActivity orders = orderNow(main, "trondheimsvegen");
        row(orders, R.id.layout_active_orders).performClick();
        OrderDetailActivity detail = Host.next();
        Host.runServices();
        assertEquals(main.getString(R.string.alert_order_rejected_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == detail).count());
        assertEquals(0, orders().size());
    }

    @Test
    public void aFinishedOrderIsDroppedWhenTripsAreNotStored() throws Exception {
        // With trip storage off, a finished order is removed instead of kept as completed; up to
        // ten service runs are allowed for it to go.
        settings.setShouldStoreTrips(false);
        settings.commitChanges();
        orderNow(main, "kirkegata");
        for (int i = 0; i < 10 && !orders().isEmpty(); i++) {
            Host.runServices();
        }
        assertEquals(0, orders().size());
    }

    @Test
    public void whenTheDatabaseCannotBeOpenedTheServiceAsksAgainLater() throws Exception {
        orderNow(main, "kirkegata");
        // The database is broken after the order is placed, so the next service run cannot read it
        // and must leave an alarm scheduled to try again.
        databaseCannotOpen(main);
        Host.runServices();
        assertNotNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void callingTheCentralOpensTheDialerWithItsNumber() throws Exception {
        // The front page's call button opens CustomOrderActivity, whose own call button starts a
        // dial intent for the central's number.
        Host.tab(main, "frontpage").findViewById(R.id.button_call).performClick();
        CustomOrderActivity call = Host.next();
        call.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345678", dial.getDataString());
    }
}
