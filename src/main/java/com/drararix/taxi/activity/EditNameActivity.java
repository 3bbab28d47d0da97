/*
 * Lets the user edit the first and last name kept in TaxiSettings. The stored names prefill the
 * two fields. OK reads the fields, returns them to the caller under BUNDLE_FIRST_NAME and
 * BUNDLE_LAST_NAME with RESULT_OK, and writes them back to the settings. Cancel only finishes, so
 * the caller sees RESULT_CANCELED.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

public class EditNameActivity extends Activity {
	
	private static final Logger logger = Logger.getLogger(EditNameActivity.class.getName(), Constants.LOG_LEVEL);
	
	/**
	 * Created in onCreate and reused by the OK handler, which writes through the same instance it
	 * read from.
	 */
	protected TaxiSettings taxiSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("OnCreate - EditNameActivity");
		setContentView(R.layout.activity_edit_name);
		
		taxiSettings = new TaxiSettings(getApplicationContext());
		String firstName = taxiSettings.getFirstName();
		String lastName = taxiSettings.getLastName();
		((EditText) findViewById(R.id.txtFirstname)).setText(firstName);
		((EditText) findViewById(R.id.txtLastname)).setText(lastName);
		findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-read at click time so the result carries the user's edits, not the values
				// loaded in onCreate.
				String firstName = ((EditText) findViewById(R.id.txtFirstname)).getText().toString();
				String lastName = ((EditText) findViewById(R.id.txtLastname)).getText().toString();
				
				Intent dataIntent = new Intent();
				dataIntent.putExtra(Constants.BUNDLE_FIRST_NAME, firstName);
				dataIntent.putExtra(Constants.BUNDLE_LAST_NAME, lastName);
				// Set before finish so the result reaches the caller's onActivityResult.
				setResult(RESULT_OK, dataIntent);
				
				taxiSettings.setFirstName(firstName);
				taxiSettings.setLastName(lastName);
				// Called after both setters, so the two names are committed together.
				taxiSettings.commitChanges();
				
				finish();
			}
		});
	}
}
