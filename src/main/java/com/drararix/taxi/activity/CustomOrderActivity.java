/*
 * Shows one button that opens the phone dialer with the taxi central's number already filled in.
 * The button label is built from a format string that takes the number and the central's name,
 * both read from string resources.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;

public class CustomOrderActivity extends Activity {
	
	private static final Logger logger = Logger.getLogger(CustomOrderActivity.class.getName(), Constants.LOG_LEVEL);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_order);

		//phone button
		Button callButton = (Button) findViewById(R.id.button_call);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_DIAL only opens the dialer with the number entered; the user still
					// places the call, so no call permission is needed.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"+getString(R.string.phone_number)));
					startActivity(callIntent);
				} catch (ActivityNotFoundException e) {
					logger.error("Got ActivityNotFoundException while trying to call call center.", e);
				}
			}
		});
		// Same number resource as the dial URI, so the label and the dialed number always match.
		callButton.setText(getString(R.string.call_taxi, getString(R.string.phone_number), getString(R.string.taxi_central_name)));
	}
}
