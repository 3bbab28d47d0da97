/*
 * Books two flight taxis under Robolectric: one picked from the flight list and one typed in by
 * hand. It checks each confirmation screen, then checks that the orders list reopens the first
 * confirmation with the same reference number and date. The book helper takes a FlightTaxiActivity
 * through the address pick on the map, the name screen when needed, the luggage choice, the phone
 * and e-mail dialogs and the final confirmation, and returns the FlightConfirmation that follows.
 * The test sets restricted hours and the GPS position through MapTest before the main screen
 * starts.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.drararix.taxi.Host;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The flight taxi, from the front page to the confirmation and back from the orders list.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {

    /**
     * Reads a view's text as a String; the id must name a TextView or the cast fails.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Takes the user's own address on the map, then books with luggage or without. */
    private static FlightConfirmation book(FlightTaxiActivity flight, boolean luggage) throws Exception {
        // The map starts from the GPS point that the test set; waiting until the street field
        // reads "Voldgata" makes sure it is filled before OK is pressed.
        TaxiRanksMapActivity map = Host.next();
        Host.waitFor(() -> "Voldgata".equals(text(map, R.id.adress_streetname)));
        map.findViewById(R.id.adress_okbtn).performClick();
        Host.result(flight, map);
        // The name screen is gone through only while no name is stored, so the first booking
        // enters the name and the second skips it.
        if (!new TaxiSettings(flight).isNameStored()) {
            OrderTest.enterName(flight);
        }
        FlightLuggageActivity luggageScreen = Host.next();
        luggageScreen.findViewById(luggage ? R.id.btnLuggage : R.id.btnNoLuggage).performClick();
        // getDialogById gives null for a dialog that was never shown, so the phone number is
        // entered only when the luggage screen asked for it.
        Dialog phone = shadowOf(luggageScreen).getDialogById(FlightLuggageActivity.DIALOG_PHONE_NUMBER);
        if (phone != null) {
            ((EditText) phone.findViewById(R.id.edittext_phone_number)).setText("12345678");
            ((EditText) phone.findViewById(R.id.edittext_phone_number_confirm)).setText("12345678");
            phone.findViewById(R.id.button_ok).performClick();
        }
        ((AlertDialog) shadowOf(luggageScreen).getDialogById(FlightLuggageActivity.DIALOG_EMAIL_ASK))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        ((AlertDialog) shadowOf(luggageScreen).getDialogById(FlightLuggageActivity.DIALOG_ORDER_CONFIRMATION))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The luggage screen finishing marks the booking as sent; the screen that opens after it
        // is the confirmation handed back to the caller.
        Host.waitFor(luggageScreen::isFinishing);
        return Host.next();
    }

    @Test
    public void aPickedFlightAndOneTypedByHandAreBookedAndTheOrdersListOpensTheirConfirmation() throws Exception {
        // A restricted window one to two hours ahead keeps the present time outside it, and the
        // GPS point is the one that the map shows as Voldgata.
        MapTest.restrictedHours(1, 2);
        MapTest.gps(true, 59.9535, 11.0420);
        MainActivity main = Host.main();
        Host.tab(main, "frontpage").findViewById(R.id.button_flight_taxi).performClick();
        FlightTaxiActivity flight = Host.next();
        // The list loads ten flights; typing "sk3" leaves one, and clicking its row picks it.
        Host.waitFor(() -> flight.flightAdapter.getCount() == 10);
        ((EditText) flight.findViewById(R.id.edittext_filter)).setText("sk3");
        Host.waitFor(() -> flight.flightAdapter.getCount() == 1);
        flight.<android.widget.ListView>findViewById(R.id.listview_flights).performItemClick(null, 0, 0);
        FlightConfirmation confirmation = book(flight, true);
        // The name comes from the name screen and the address from the map pick; the flight line
        // joins the flight number and time with " - ".
        assertEquals("Kari Nordmann", text(confirmation, R.id.txtName));
        assertEquals("Voldgata 4, 2001 Lillestrøm", text(confirmation, R.id.txtAddress));
        assertEquals("SK352 - 07:40", text(confirmation, R.id.txtFlight));
        assertTrue(text(confirmation, R.id.txtReferenceNumber).startsWith("FT-"));
        assertEquals(main.getString(R.string.have_one_luggage), text(confirmation, R.id.txtBaggage));

        // The typed flight goes through the departures path; each result is handed back in turn,
        // from the typed screen to the picker and from the picker to the flight screen, before the
        // second booking is made without luggage.
        flight.findViewById(R.id.button_manual_flight).performClick();
        FlightManualPickerActivity picker = Host.next();
        picker.findViewById(R.id.btnDepartures).performClick();
        FlightManualDateAndFlightActivity typed = Host.next();
        ((TextView) typed.findViewById(R.id.txtFlight)).setText("XY100");
        typed.findViewById(R.id.button_ok).performClick();
        Host.result(picker, typed);
        Host.result(flight, picker);
        // Only the "XY100 - " prefix is checked, since the time after it is not fixed; without
        // luggage the baggage line shows the hand-luggage string.
        FlightConfirmation second = book(flight, false);
        assertTrue(text(second, R.id.txtFlight).startsWith("XY100 - "));
        assertEquals(main.getString(R.string.only_hand_luggage), text(second, R.id.txtBaggage));

        // The second child of the completed group, the row that OrderTest.row gives, must open the
        // first booking, with the same reference number and date.
        OrdersActivity orders = Host.tab(main, "orders");
        OrderTest.row(orders, R.id.layout_completed_orders).performClick();
        FlightConfirmation again = Host.next();
        assertEquals(text(confirmation, R.id.txtReferenceNumber), text(again, R.id.txtReferenceNumber));
        assertEquals(text(confirmation, R.id.txtDate), text(again, R.id.txtDate));
    }
}
