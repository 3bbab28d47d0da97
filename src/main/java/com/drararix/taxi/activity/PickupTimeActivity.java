/*
 * Collects a date and time from a DatePicker and a TimePicker and hands them back to the caller as
 * epoch milliseconds, or returns a cancelled result. onCreate wires the buttons and seeds the
 * pickers through initPickers, which starts from a caller-supplied time or from now plus 16
 * minutes. The OK handler rebuilds currentCalendar from the pickers in isValidDateAndTime and
 * finishes only when that check passes. Whether the time window is enforced depends on the time
 * picker's visibility, which initPickers sets from the BUNDLE_ONLY_DATE extra.
 */
package com.drararix.taxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.util.Calendar;

/**
 * Lets the user pick a pickup date and time. On OK it returns the time in milliseconds as the
 * BUNDLE_PICKUP_TIME extra with RESULT_OK.
 */
public class PickupTimeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Minimum lead time for a pickup. Validation accepts a time from now plus 14 minutes, and the
	 * preset is now plus 16, so the preset still passes if OK is pressed within about two minutes.
	 */
	protected static final int MIN_MINUTES_INTO_FUTURE = 15;

	protected DatePicker datePicker;
	protected TimePicker timePicker;
	/**
	 * Rebuilt by isValidDateAndTime on each OK press and then read for the result; null until the
	 * first press.
	 */
	protected Calendar currentCalendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_time);

		datePicker = (DatePicker) findViewById(R.id.date_picker);
		timePicker = (TimePicker) findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		initPickers();

		// Default result, so leaving through Cancel or Back reports RESULT_CANCELED; a valid OK
		// press replaces it.
		setResult(RESULT_CANCELED);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// Clearing focus makes the pickers commit any value still being typed into their
			// fields before the values are read.
			datePicker.clearFocus();
			timePicker.clearFocus();

			if (isValidDateAndTime()) {
				logger.debug("Got valid time " + currentCalendar.getTime());
				Intent i = new Intent();
				i.putExtra(Constants.BUNDLE_PICKUP_TIME, currentCalendar.getTimeInMillis());
				setResult(RESULT_OK, i);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.date_and_time_requirements, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.button_cancel:
			finish();
			break;
		}

	}

	@SuppressWarnings("deprecation")
	private boolean isValidDateAndTime() {
		boolean valid = true;
		// Starts from the current instant, so seconds and milliseconds carry over from now; only
		// the date fields, hour and minute come from the pickers.
		currentCalendar = Calendar.getInstance();
		currentCalendar.set(Calendar.YEAR, datePicker.getYear());
		currentCalendar.set(Calendar.MONTH, datePicker.getMonth());
		currentCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		currentCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
		currentCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

		// Time is only checked against the allowed window when the time picker is shown
		if (timePicker.getVisibility() == View.VISIBLE) {
			Calendar c = Calendar.getInstance();
			// Lower bound is now plus 14 minutes. For example, at 10:00:30 a chosen 10:15 passes
			// and 10:13 fails.
			c.add(Calendar.MINUTE, MIN_MINUTES_INTO_FUTURE - 1);
			if (currentCalendar.before(c)) {
				valid = false;
			} else {
				// Upper bound is 23:59:59 on the same day one month ahead. From 31 January, adding
				// a month clamps to the last day of February.
				c.add(Calendar.MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				if (currentCalendar.after(c)) {
					valid = false;
				}
			}
		}

		return valid;
	}

	@SuppressWarnings("deprecation")
	protected void initPickers() {
		Intent i = getIntent();
		Calendar c = Calendar.getInstance();
		// One minute above the minimum, so the preset is still valid when OK is pressed shortly
		// after; a time passed in the intent replaces it.
		c.add(Calendar.MINUTE, MIN_MINUTES_INTO_FUTURE + 1);
		if (i != null && i.hasExtra(Constants.BUNDLE_PICKUP_TIME)) {
			c.setTimeInMillis(i.getLongExtra(Constants.BUNDLE_PICKUP_TIME, c.getTimeInMillis()));
		}
		if (i != null && i.hasExtra(Constants.BUNDLE_ONLY_DATE)) {
			// With BUNDLE_ONLY_DATE the time picker is hidden, and isValidDateAndTime then skips the
			// time window check.
			timePicker.setVisibility(View.GONE);
		}

		// The null listener means date changes are not observed; the values are read only when OK
		// is pressed.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

}
