/*
 * Shows the confirmation for a flight order. It reads the serialized Order passed under
 * BUNDLE_ORDER and fills the labels with the name, address, pickup date, flight id with pickup
 * time, reference number and a luggage note.
 */
package com.drararix.taxi.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.drararix.taxi.Constants;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import java.text.SimpleDateFormat;

public class FlightConfirmation extends BaseActivity
{
    protected TaxiSettings taxiSettings;
    Order order;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_confirmation);

        // Assumes the intent carries extras and an Order under BUNDLE_ORDER.
        order = (Order) getIntent().getExtras().getSerializable(Constants.BUNDLE_ORDER);

        logger.debug("Order : "+order);
        logger.debug("Order pickup time: "+order.getPickupTime());

        setText(R.id.txtName, order.getName());

        // Full weekday name, two-digit day, full month name and four-digit year, in the device's
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd. MMMM yyyy");
        setText(R.id.txtAddress, order.getAddress().toString());
        setText(R.id.txtDate, sdf.format(order.getPickupTimeAsDate()));
        sdf = new SimpleDateFormat("HH:mm");
        // Flight id and the pickup hour and minute are joined with " - ".
        setText(R.id.txtFlight, String.format("%s - %s",order.getFlight().getFlightId(), sdf.format(order.getPickupTimeAsDate())));
        setText(R.id.txtReferenceNumber, order.getReferenceNumber());
        // Chooses between the one-bag and hand-luggage-only strings based on the flight's luggage
        // flag.
        if(order.getFlight().hasLuggage()) {
            setText(R.id.txtBaggage, getString(R.string.have_one_luggage));
        } else {
            setText(R.id.txtBaggage, getString(R.string.only_hand_luggage));
        }
    }

    /**
     * Sets the text of the TextView with the given id.
     */
    private void setText(int textFieldId, String val) {
        ((TextView)findViewById(textFieldId)).setText(val);
    }
}
