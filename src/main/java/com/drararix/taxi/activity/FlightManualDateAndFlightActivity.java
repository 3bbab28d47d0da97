/*
 * Lets the user type a flight number and set its scheduled date and time, editing the FlightInfo
 * passed in under BUNDLE_FLIGHTINFO. The pickers start at the flight's current scheduled time. OK
 * writes the picked values back into that FlightInfo and returns it with RESULT_OK, while Cancel
 * returns RESULT_CANCELED with no data.
 */
package com.drararix.taxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import java.util.Calendar;

public class FlightManualDateAndFlightActivity extends BaseActivity {

    private DatePicker datePicker;
    private TimePicker timePicker;
    FlightInfo flightInfo;
    protected TaxiSettings taxiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_manual_date_and_flight);

        // Get a reference to the DatePicker and TimePicker
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);

        // Set before initPickers, so the hour shows on a 24-hour clock, e.g. 14 rather than 2 PM.
        timePicker.setIs24HourView(true);

        // The FlightInfo must have a non-null scheduled time, since initPickers reads it;
        // FlightManualPickerActivity fills it from the pickup time.
        flightInfo = (FlightInfo) getIntent().getExtras().getSerializable(Constants.BUNDLE_FLIGHTINFO);
        initPickers();

        logger.debug("Setting time for flight, arrival: " + flightInfo.isArrival());
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get the date/time and set it to the result Intent
                String flightId = ((TextView)findViewById(R.id.txtFlight)).getText().toString();

                // The text is not trimmed: "AB" is rejected, while "ABC" or two spaces followed by
                // 1 pass the check.
                if (flightId.length() < 3) {
                    Toast.makeText(FlightManualDateAndFlightActivity.this, getString(R.string.flight_number_must_be_set), Toast.LENGTH_LONG).show();
                    return;
                }
                // Starts from now and overwrites only the fields from year to minute, so seconds
                // and milliseconds keep the current clock values: picking 14:05 while the clock
                // reads 09:12:37 gives 14:05:37.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(Calendar.YEAR, datePicker.getYear());
                // DatePicker and Calendar both count months from 0, so the value passes through
                // unchanged.
                currentCalendar.set(Calendar.MONTH, datePicker.getMonth());
                currentCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                currentCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                currentCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                // Set the result
                Intent dataIntent = new Intent();
                flightInfo.setScheduledTime(currentCalendar.getTime());
                flightInfo.setFlightId(flightId);

                dataIntent.putExtra(Constants.BUNDLE_FLIGHTINFO, flightInfo);
                setResult(RESULT_OK, dataIntent);

                finish();
            }
        });
    }

    // Populate the pickers with the flight's scheduled date and time
    private void initPickers() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(flightInfo.getScheduledTime());

        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), // 0-11 so 1 less
                calendar.get(Calendar.DAY_OF_MONTH), null);

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }


}
