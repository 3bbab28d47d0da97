/*
 * First screen of manual flight entry. It seeds a new FlightInfo with the pickup time from the
 * intent, lets the user choose arrival or departure, and hands the FlightInfo to
 * FlightManualDateAndFlightActivity for the flight number and time. When that screen returns
 * RESULT_OK with a FlightInfo, the result goes unchanged to this activity's own caller and this
 * screen closes.
 */
package com.drararix.taxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drararix.taxi.Constants;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import java.util.Date;

public class FlightManualPickerActivity  extends BaseActivity {

    /**
     * Request code checked in onActivityResult.
     */
    static final int REQ_PICK_DATE = 1;
    private Date dateOfFlight;
    FlightInfo flightInfo;
    protected TaxiSettings taxiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_manual_picker);

        flightInfo = new FlightInfo();
        // The pickup time arrives as a long of epoch milliseconds; Bundle.getLong yields 0 when
        // the key is absent, which would mean the 1970 epoch.
        dateOfFlight = new Date(getIntent().getExtras().getLong(Constants.BUNDLE_PICKUP_TIME));

        flightInfo.setScheduledTime(dateOfFlight);

        logger.debug("FlightManualPickerActivity: Date of flight: " + dateOfFlight);
        findViewById(R.id.btnArrivals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each tap sets the flag on the same FlightInfo before sending it, so if the user
                // comes back and taps the other button, the latest choice wins.
                flightInfo.setArrival(true);
                Intent i = new Intent(FlightManualPickerActivity.this, FlightManualDateAndFlightActivity.class);
                i.putExtra(Constants.BUNDLE_FLIGHTINFO, flightInfo);

                startActivityForResult(i, REQ_PICK_DATE);
            }
        });
        findViewById(R.id.btnDepartures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                flightInfo.setArrival(false);
                Intent i = new Intent(FlightManualPickerActivity.this, FlightManualDateAndFlightActivity.class);
                i.putExtra(Constants.BUNDLE_FLIGHTINFO, flightInfo);

                startActivityForResult(i, REQ_PICK_DATE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome, such as Cancel in the child or a result without a FlightInfo, leaves
        // this screen open so the user can choose again.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_PICK_DATE) {
                if (data.hasExtra(Constants.BUNDLE_FLIGHTINFO)) {
                    // The child returns its edited copy through the intent, so the field is
                    // replaced rather than updated in place.
                    flightInfo = (FlightInfo) data.getSerializableExtra(Constants.BUNDLE_FLIGHTINFO);
                    // Send back the data as it is.
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra(Constants.BUNDLE_FLIGHTINFO, flightInfo);
                    setResult(RESULT_OK, dataIntent);
                    finish();
                }
            }
        }
    }
}
