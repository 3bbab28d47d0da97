/*
 * The front tab's four buttons each open another screen through one click handler. Both order
 * buttons open OrderTaxiActivity, with a boolean extra that tells it whether to ask for a pickup
 * time.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;

/**
 * The first tab: order a taxi now or for later, a flight taxi, or call the central.
 */
public class FrontpageActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frontpage);

		findViewById(R.id.button_order_now).setOnClickListener(this);
		findViewById(R.id.button_pre_order).setOnClickListener(this);
		findViewById(R.id.button_flight_taxi).setOnClickListener(this);
		findViewById(R.id.button_call).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_order_now:
			// Both cases share one start; the extra is true only when the tapped view is
			// button_pre_order, so ordering now skips the pickup time.
			case R.id.button_pre_order:
				startActivity(new Intent(getApplicationContext(), OrderTaxiActivity.class)
						.putExtra(Constants.BUNDLE_INCLUDE_PICKUP_TIME, v.getId() == R.id.button_pre_order));
				break;
			case R.id.button_flight_taxi:
				startActivity(new Intent(getApplicationContext(), FlightTaxiActivity.class));
				break;
			case R.id.button_call:
				startActivity(new Intent(getApplicationContext(), CustomOrderActivity.class));
				break;
		}
	}
}
