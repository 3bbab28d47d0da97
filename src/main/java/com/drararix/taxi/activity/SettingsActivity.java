/*
 * Screen for editing the user's profile and preferences held in a TaxiSettings instance: the
 * receipt and trip-storage checkboxes, name, email and phone number. Checkbox changes and dialog
 * OK presses write to TaxiSettings at once, and onPause calls commitChanges so those edits are
 * committed whenever the screen leaves the foreground. onResume re-reads the three text fields.
 * Name editing goes to EditNameActivity and comes back through onActivityResult, while email and
 * phone number are edited in managed dialogs built in onCreateDialog. A button also clears the
 * recent-search suggestions tied to AddressSearchProvider.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.search.AddressSearchProvider;
import com.drararix.taxi.settings.TaxiSettings;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Ids for the managed dialogs handled by onCreateDialog.
	 */
	protected static final int DIALOG_EMAIL = 1;
	protected static final int DIALOG_PHONE_NUMBER = 2;
	protected static final int DIALOG_NAME = 3;

	protected CheckBox sendReceiptCheckBox;
	protected CheckBox storeTripsCheckbox;
	protected TextView nameTextView;
	protected TextView emailTextView;
	protected TextView phoneNumberTextView;
	/**
	 * Created in onCreate from the application context. All reads and writes on this screen go
	 * through this one instance, whose pending changes onPause commits.
	 */
	protected TaxiSettings taxiSettings;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		taxiSettings = new TaxiSettings(this.getApplicationContext());
		sendReceiptCheckBox = (CheckBox) findViewById(R.id.checkbox_email_receipt);
		// Boolean string resource. Only "true" (any case) hides the receipt checkbox and leaves it
		// without a listener, so the receipt setting cannot be changed here.
		boolean sutiNoReceipt = Boolean.parseBoolean(getString(R.string.suti_no_receipt));
		if (!sutiNoReceipt) {
			// The checked state is set before the listener is attached, so loading the stored
			// value does not trigger a write back.
			sendReceiptCheckBox.setChecked(taxiSettings.shouldSendEmailReceipt());
			sendReceiptCheckBox.setOnCheckedChangeListener(this);
		} else {
			sendReceiptCheckBox.setVisibility(View.GONE);
		}
		nameTextView = (TextView) findViewById(R.id.text_name);
		nameTextView.setText(taxiSettings.getFullName());
		findViewById(R.id.layout_name).setOnClickListener(this);
		emailTextView = (TextView) findViewById(R.id.text_email);
		emailTextView.setText(taxiSettings.getEmail());
		findViewById(R.id.layout_email).setOnClickListener(this);
		phoneNumberTextView = (TextView) findViewById(R.id.text_phone_number);
		phoneNumberTextView.setText(taxiSettings.getPhoneNumber());
		findViewById(R.id.layout_phone_number).setOnClickListener(this);
		storeTripsCheckbox = (CheckBox) findViewById(R.id.checkbox_store_trips);
		storeTripsCheckbox.setChecked(taxiSettings.shouldStoreTrips());
		storeTripsCheckbox.setOnCheckedChangeListener(this);
		findViewById(R.id.button_clear_log).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		// Commit runs before super.onPause, so edits made through the listeners and dialogs are
		// flushed each time the screen leaves the foreground.
		taxiSettings.commitChanges();
		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		switch (view.getId()) {
		case R.id.checkbox_email_receipt:
			taxiSettings.setShouldSendEmailReceipt(checked);
			break;
		case R.id.checkbox_store_trips:
			taxiSettings.setShouldStoreTrips(checked);
			break;
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the return from EditNameActivity. Because
		// onActivityResult is delivered before onResume, these values read from settings replace
		// any name text set there.
		nameTextView.setText(taxiSettings.getFullName());
		emailTextView.setText(taxiSettings.getEmail());
		phoneNumberTextView.setText(taxiSettings.getPhoneNumber());
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_name:
			Intent editnameIntent = new Intent(getApplicationContext(), EditNameActivity.class);
			startActivityForResult(editnameIntent, Constants.REQUEST_CODE_EDIT_NAME);
			break;
		case R.id.layout_email:
			// Managed dialogs are built once by onCreateDialog and reused on later showDialog
			// calls. The edit field therefore keeps what was last typed rather than reloading the
			// stored value.
			showDialog(DIALOG_EMAIL);
			break;
		case R.id.layout_phone_number:
			showDialog(DIALOG_PHONE_NUMBER);
			break;
		case R.id.button_clear_log:
			// Uses the search-authority string resource and the provider's MODE, which must match
			// the values the suggestions were saved with for clearHistory to reach them.
			SearchRecentSuggestions searchSuggestion = new SearchRecentSuggestions(this, getString(R.string.search_authority), AddressSearchProvider.MODE);
			searchSuggestion.clearHistory();
			Toast.makeText(getApplicationContext(), R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_EMAIL:
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.dialog_email, (ViewGroup) findViewById(R.id.dialog_email));
			final EditText editText = (EditText) layout.findViewById(R.id.edittext_email);
			editText.setText(taxiSettings.getEmail());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle(R.string.email);

			layout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String email = editText.getText().toString();
					// The address is stored and shown only when the check passes. Otherwise a
					// toast explains the requirements and the dialog stays open.
					if (TaxiSettings.isEmailValid(email, true)) {
						taxiSettings.setEmail(email);
						emailTextView.setText(email);
						dismissDialog(DIALOG_EMAIL);
					} else {
						Toast.makeText(SettingsActivity.this.getApplicationContext(), R.string.email_requirements, Toast.LENGTH_LONG).show();
					}
				}
			});
			layout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissDialog(DIALOG_EMAIL);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_PHONE_NUMBER:
			inflater = getLayoutInflater();
			final View phoneLayout = inflater.inflate(R.layout.dialog_phone_number, (ViewGroup) findViewById(R.id.dialog_phone_number));
			final EditText phoneNumberEditText = (EditText) phoneLayout.findViewById(R.id.edittext_phone_number);
			final EditText phoneNumberConfirmEditText = (EditText) phoneLayout.findViewById(R.id.edittext_phone_number_confirm);
			final Button okBtn = (Button) phoneLayout.findViewById(R.id.button_ok);
			final TextView view = (TextView) phoneLayout.findViewById(R.id.textview_phone_number_confirmation);

			// Prefills from the context overload of getPhoneNumber. The confirmation field is
			// prefilled only when the stored number is marked confirmed, so an unconfirmed number
			// must be typed twice.
			phoneNumberEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));
			if (taxiSettings.isPhoneNumberConfirmed()) {
				phoneNumberConfirmEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));
			}
			// Editing the number invalidates the confirmation field
			phoneNumberEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The watcher is attached after the prefill above, so only the user's own
					// edits clear the confirmation.
					phoneNumberConfirmEditText.setText("");
				}
			});

			builder = new AlertDialog.Builder(this);
			builder.setView(phoneLayout);
			builder.setTitle(R.string.my_phone_number);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String phoneNumber = phoneNumberEditText.getText().toString();
					String phoneNumberConfirm = phoneNumberConfirmEditText.getText().toString();

					// Two checks run in order: the number must pass isPhoneNumberValid, then both
					// fields must match exactly as strings. Only after both is the number stored,
					// marked confirmed, shown and the dialog closed; each failure shows its own
					// toast and keeps the dialog open.
					if (TaxiSettings.isPhoneNumberValid(phoneNumber, true)) {
						if (phoneNumber.equals(phoneNumberConfirm)) {
							taxiSettings.setPhoneNumber(phoneNumber);
							taxiSettings.setPhoneNumberConfirmed(true);
							phoneNumberTextView.setText(phoneNumber);
							dismissDialog(DIALOG_PHONE_NUMBER);
						} else {
							Toast.makeText(SettingsActivity.this.getApplicationContext(), R.string.phone_number_confirmation_error,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(SettingsActivity.this.getApplicationContext(), R.string.phone_number_requirements, Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			phoneLayout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissDialog(DIALOG_PHONE_NUMBER);
				}
			});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	private int timesConfirmed = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, and results without data, are ignored. For a name edit, the label is
		// rebuilt from the returned first- and last-name extras joined by a space, and
		// TaxiSettings is not written here.
		if (resultCode != Activity.RESULT_CANCELED && data != null) {
			switch (requestCode) {
			case Constants.REQUEST_CODE_EDIT_NAME:
				if (data.hasExtra(Constants.BUNDLE_FIRST_NAME)) {
					String selectedFirstName = data.getStringExtra(Constants.BUNDLE_FIRST_NAME);
					String selectedLastName = data.getStringExtra(Constants.BUNDLE_LAST_NAME);
					nameTextView.setText(selectedFirstName + " " + selectedLastName);
				}
			}
		}
	}
}
