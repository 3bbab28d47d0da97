/*
 * Shows a single favourite address, loaded by the id in BUNDLE_FAVOURITE_ID, with buttons to order
 * a taxi now or for later and to name the favourite. Both order buttons start OrderTaxiActivity
 * with the address copied into the intent by MainActivity.populateIntent. Naming opens a managed
 * dialog whose OK stores the trimmed name through updateFavouriteAddress and refreshes the labels.
 * The database adapter is held from onCreate to onDestroy.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.FavouriteAddress;
import com.drararix.taxi.nedreromeriketaxi.R;

public class FavouriteSelectorActivity extends Activity implements OnClickListener {

	private static final Logger logger = Logger.getLogger(FavouriteSelectorActivity.class.getName(), Constants.LOG_LEVEL);

	/**
	 * Id passed to showDialog, onCreateDialog and dismissDialog.
	 */
	protected static final int DIALOG_FAVOURITE_NAME = 1;

	protected FavouriteAddress favouriteAddress;
	protected DatabaseAdapter databaseAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_selector);
		findViewById(R.id.button_order_now).setOnClickListener(this);

		try {
			databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
			if(getIntent().hasExtra(Constants.BUNDLE_FAVOURITE_ID)) {
				// hasExtra has already been checked, so -1 is used only when the extra is present
				// but not an int.
				favouriteAddress = databaseAdapter.getFavouriteAddress(getIntent().getIntExtra(Constants.BUNDLE_FAVOURITE_ID, -1));
				updateUi();
				findViewById(R.id.button_order_now).setOnClickListener(this);
				// Pre-order and name buttons get listeners only once a favourite has loaded;
				// otherwise tapping them does nothing.
				findViewById(R.id.button_pre_order).setOnClickListener(this);
				findViewById(R.id.button_enter_name).setOnClickListener(this);
			} else {
				// Without an id no favourite is loaded, so the screen keeps the layout's default
				// texts.
				Toast.makeText(getApplicationContext(), R.string.unable_to_load_favourite, Toast.LENGTH_LONG).show();
			}
		} catch(SQLException e) {
			logger.error("Got SQLException while trying to load favourite address.", e);
			Toast.makeText(getApplicationContext(), R.string.unable_to_load_favourite, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Closed here, matching the open in onCreate; it stays null if opening failed.
		if(databaseAdapter != null) {
			databaseAdapter.close();
		}
		super.onDestroy();
	}

	/**
	 * Needs favouriteAddress loaded; called after loading and again after each rename so the
	 * labels follow the current name.
	 */
	protected void updateUi() {
		// The header shows the user's name for the favourite when set, else the alternative name.
		// The second line shows the name, or else the street and number. The third line then shows
		// the street and number, or the alternative name again.
		boolean hasName = favouriteAddress.hasName();
		((TextView) findViewById(R.id.textview_header)).setText(hasName ? favouriteAddress.getName() : favouriteAddress.getAlternativeName());
		((TextView) findViewById(R.id.textview_name_or_street)).setText(hasName ? favouriteAddress.getName() : favouriteAddress.getStreetAndNumber());
		((TextView) findViewById(R.id.textview_street_or_place)).setText(hasName ? favouriteAddress.getStreetAndNumber() : favouriteAddress.getAlternativeName());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_order_now:
			case R.id.button_pre_order: {
				Intent intent = new Intent(getApplicationContext(), OrderTaxiActivity.class)
						.putExtra(Constants.BUNDLE_INCLUDE_PICKUP_TIME, v.getId() == R.id.button_pre_order);
				startActivity(MainActivity.populateIntent(intent, favouriteAddress));
				break;
			}
			case R.id.button_enter_name: {
				showDialog(DIALOG_FAVOURITE_NAME);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any unknown id.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_FAVOURITE_NAME: {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_favourite, (ViewGroup) findViewById(R.id.dialog_favourite));
				final EditText editText = (EditText) layout.findViewById(R.id.edittext_favourite);
				// A managed dialog is created once and then reused, so this prefill runs only on
				// first show; later shows keep whatever text the field last held.
				editText.setText(favouriteAddress.getName());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				builder.setTitle(R.string.enter_name);
				layout.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String favouriteName = editText.getText().toString();
						// Surrounding spaces are dropped before saving, so "  Home " is stored as
						// "Home".
						favouriteAddress.setName(favouriteName != null ? favouriteName.trim() : null);
						databaseAdapter.updateFavouriteAddress(favouriteAddress);
						updateUi();
						// Dismissed rather than removed, so the same dialog and its EditText are
						// reused on the next showDialog.
						dismissDialog(DIALOG_FAVOURITE_NAME);
					}
				});
				layout.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_FAVOURITE_NAME);
					}
				});
				dialog = builder.create();
				break;
			}
		}
		return dialog;
	}
}
