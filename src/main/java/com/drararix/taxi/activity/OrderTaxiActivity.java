package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.service.CurrentLocationService;
import com.drararix.taxi.settings.TaxiSettings;
import com.drararix.taxi.util.AeSimpleSHA1;
import com.drararix.taxi.util.Device;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Screen where the user picks a pickup address (map, favourites or search) and, optionally, a
 * pickup time, then places the order. Deprecation is suppressed because of the managed
 * showDialog/dismissDialog dialogs.
 */
@SuppressWarnings("deprecation")
public class OrderTaxiActivity extends Activity implements View.OnClickListener {
	
	// LOGGING:
	private static final Logger logger = Logger.getLogger(OrderTaxiActivity.class.getName(), Constants.LOG_LEVEL);
	
	// DIALOG CONSTANTS:
	protected static final int DIALOG_PHONE_NUMBER = 1;
	protected static final int DIALOG_ORDERING_PROGRESS = 2;
	protected static final int DIALOG_SUTI_EMAIL = 3;

	// ACTIVITY RESULTS:
    private static final int ACTIVITY_RESULT_MAP_ACTIVITY = 1;
    private static final int ACTIVITY_RESULT_ADDRESS_SEARCH = 4;
    private static final int ACTIVITY_RESULT_ENTERED_NAME = 6;

    // EXTRAS:	
	protected static final String EXTRA_DATA_KEY = SearchManager.EXTRA_DATA_KEY;
	protected static final String EXTRA_INCLUDE_PICKUP_TIME = Constants.BUNDLE_INCLUDE_PICKUP_TIME;
    public static final String EXTRA_ADDRESS = Constants.BUNDLE_ADDRESS_STREET;
    public static final String EXTRA_PICKUP_TIME = Constants.BUNDLE_PICKUP_TIME;
	
	// MEMBERS
	protected TextView headerTextView;
	protected Button addressButton;
	protected Button pickupTimeButton;
	protected Button orderNowButton;

    /** True if the "Pickup time"-button should be visible */
    protected boolean includePickupTime;

	protected Date pickupTimeDate;
	protected TaxiSettings taxiSettings;
	protected Address selectedAddress;

	/**
	 * 
	 * OnCreate is called when the Activity is first created or when it has been destroyed and needs to be created again.
	 * 
	 * @param Bundle savedInstanceState - Most recent saved instance state of the Activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taxiSettings = new TaxiSettings(getApplicationContext());
		
		// Set content view:
		setContentView(R.layout.activity_order_taxi);
		
		// Link visual elements:
		headerTextView = (TextView) findViewById(R.id.textview_header);
		
		// Add listeners:
		findViewById(R.id.button_gps).setOnClickListener(this);
		findViewById(R.id.button_favourites).setOnClickListener(this);
		addressButton = (Button) findViewById(R.id.button_enter_address);
		addressButton.setOnClickListener(this);
		orderNowButton = (Button) findViewById(R.id.button_order_now);
		orderNowButton.setOnClickListener(this);


		// handleIntent must run before updateGui, because updateGui reads the includePickupTime
		// and selectedAddress values that handleIntent sets.
		handleIntent(getIntent());
		updateGui();
		
		// Get unique device id:
		uniqueDeviceId = Device.getDevice(getApplication());
		try {  
		    final String hashedId = AeSimpleSHA1.SHA1(uniqueDeviceId); 
		    logger.debug("Hashed device id: [" + hashedId + "]");
		    uniqueDeviceId = hashedId;
		} catch (NoSuchAlgorithmException e) {
			logger.error("Failed generating SHA1 hash. Using ID as it is.", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("Failed hashing using the given encoding. Using ID as it is.", e);
		}
	}
	
	//-----------------------------------------------------------------------
	// ACTIVITY LIFECYCLE:
	//-----------------------------------------------------------------------
	/**
	 * Called when the Activity comes to the foreground. Binds to {@link CurrentLocationService}.
	 */
	@Override
	protected void onResume() {
		// Binding in onResume and unbinding in onPause keeps the location service bound only while
		// this screen is in the foreground.
		super.onResume();
		
		// CurrentLocationService binding:
		bindCurrentLocationService();
	}
	
	/**
	 * Called when the Activity goes to the background. Unbinds from the {@link CurrentLocationService}.
	 */
	@Override
	protected void onPause() {
		// Disables read of location from GPS, when this Activity is no longer visible to the user.
		unbindCurrentLocationService();
		super.onPause();
	}
	
	//-----------------------------------------------------------------------
	// LOCATION SERVICE:
	//-----------------------------------------------------------------------
    /** Variable holding a handler to the {@link CurrentLocationService} service */
    protected ServiceConnection currentLocationConnection = new ServiceConnection() {
        // Is called when service is connected to this Activity:
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binding itself keeps the location service running; no reference to it is held.
        }

        public void onServiceDisconnected(ComponentName className) { }
    };
    
    /** Method for setting up binding to the {@link CurrentLocationService} */
    protected void bindCurrentLocationService() {
    	// Bind to the location service:
        bindService(new Intent(getApplicationContext(), CurrentLocationService.class), currentLocationConnection, Context.BIND_AUTO_CREATE);
    }
    
    /** Method for tearing down binding with the {@link CurrentLocationService} */
    protected void unbindCurrentLocationService() {
    	// Unbind from the location service as the Activity is no longer visible
    	// and, therefore, do not need to read current location:
       unbindService(currentLocationConnection);
    }
    
	//-----------------------------------------------------------------------
	// ON CLICK LISTENER:
	//-----------------------------------------------------------------------
	public void onClick(View v) {
		switch(v.getId()) {
			// Order taxi now:
			case R.id.button_order_now:
				orderTaxi();
			break;
			// Enter address:
			case R.id.button_enter_address:
				onSearchRequested();
			break;
			// Show map and request GPS:
			case R.id.button_gps:
				// The map and the favourites list share request code ACTIVITY_RESULT_MAP_ACTIVITY,
				// so onActivityResult handles both results the same way: it reads EXTRA_ADDRESS.
				startActivityForResult(new Intent(getApplicationContext(), TaxiRanksMapActivity.class).putExtra(Constants.BUNDLE_MODE_PICK, true), ACTIVITY_RESULT_MAP_ACTIVITY);
			break;
			// Display favourites:
			case R.id.button_favourites:
				startActivityForResult(new Intent(getApplicationContext(),FavouriteListActivity.class).putExtra(Constants.BUNDLE_MODE_PICK, true).putExtra(Constants.BUNDLE_STARTED_FROM_ORDER_ACTIVITY, true), ACTIVITY_RESULT_MAP_ACTIVITY);
			break;
			// Change pickup time:
			case R.id.button_pickup_time:
				// The pickup-time screen uses request code ACTIVITY_RESULT_ADDRESS_SEARCH, and
				// that case in onActivityResult reads EXTRA_PICKUP_TIME. The current time in
				// milliseconds is passed, or null when no time has been chosen yet.
				startActivityForResult(new Intent(getApplicationContext(), PickupTimeActivity.class).putExtra(EXTRA_PICKUP_TIME, pickupTimeDate != null? pickupTimeDate.getTime() : null), ACTIVITY_RESULT_ADDRESS_SEARCH);
			break;
		}
	}
	
	//-----------------------------------------------------------------------
	// ACTIVITY RESULT HANDLER:
	//-----------------------------------------------------------------------	
	/**
	 * Handles a new intent delivered to this already running Activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return this one instead of the
		// launch intent.
		setIntent(intent);		
		handleIntent(intent);
		updateGui();
	}
	
	/**
	 *
	 * @param intent From onNewIntent or from onCreate.
	 */
	private void handleIntent(Intent intent) {
		// Address search result:
		if("com.drararix.taxi.AddressSearch".equals(intent.getAction())) {
			// A chosen search suggestion carries an encoded address, which is decoded and used
			// directly. A typed query carries only text and still needs SearchActivity to resolve
			// an address.
			if(intent.hasExtra(EXTRA_DATA_KEY)) {		// Encoded address:
				selectedAddress = MainActivity.getDecodedAddress(intent.getStringExtra(EXTRA_DATA_KEY));
				MainActivity.saveQuery(getApplicationContext(), selectedAddress.getStreetAndNumber());
				addressButton.setText(getAddressButtonText(selectedAddress));
			}
			else if (intent.hasExtra(SearchManager.QUERY)) {	// Plain query:
				final String query = intent.getStringExtra(SearchManager.QUERY);
				MainActivity.saveQuery(getApplicationContext(), query);
				displaySearchActivity(query);
			}
		}
		// Search query:
		else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			MainActivity.saveQuery(getApplicationContext(), query);
			displaySearchActivity(query);
		}
		// Otherwise started from MainActivity:
		else {
			// includePickupTime is set only on this path. Search intents keep the value from the
			// launch intent.
			includePickupTime = intent.getBooleanExtra(EXTRA_INCLUDE_PICKUP_TIME, false);
			if(includePickupTime) {
				// pickupTimeButton is looked up only when the time is included. updateGui touches
				// it only when pickupTimeDate is set, and that can only happen through this
				// button.
				pickupTimeButton = (Button)findViewById(R.id.button_pickup_time);
				pickupTimeButton.setVisibility(View.VISIBLE);
				pickupTimeButton.setOnClickListener(this);
			}
			
			// Try to preset an address:
            if(intent.hasExtra(EXTRA_ADDRESS)) {
                selectedAddress = MainActivity.getAddress(intent);
            }
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored, so the current address and time
        // stay as they were.
        if(resultCode != RESULT_CANCELED && data != null) {
            switch(requestCode) {
                // If we received the result from the TaxiRanksMapActivity, FavouritesList or SearchActivity:
                case ACTIVITY_RESULT_MAP_ACTIVITY:
                    final String address = data.getStringExtra(OrderTaxiActivity.EXTRA_ADDRESS);
                    // If valid result:
                    if(address != null && !"".equals(address)) {
                        selectedAddress = MainActivity.getAddress(data);
                        updateGui();
                    }
                    break;
                case ACTIVITY_RESULT_ADDRESS_SEARCH:
                    if(data.hasExtra(OrderTaxiActivity.EXTRA_PICKUP_TIME)) {
                        pickupTimeDate =  new Date(data.getLongExtra(OrderTaxiActivity.EXTRA_PICKUP_TIME, new Date().getTime()));
                        updateGui();
                    }
                    break;
            }
        }
    }
	
	/**
	 * Launches SearchActivity
	 * 
	 * @param String query
	 */
	protected void displaySearchActivity(String query) {
		Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
		searchIntent.putExtra(SearchManager.QUERY, query);
		// The address returned by SearchActivity goes through the same handling as map and
		// favourites results.
		startActivityForResult(searchIntent, ACTIVITY_RESULT_MAP_ACTIVITY);
	}
	
	//-----------------------------------------------------------------------
	// GUI:
	//-----------------------------------------------------------------------
	/**
	 * Reads current selected address and time and updates GUI accordingly (button texts, visibility etc.)
	 */
	protected void updateGui() {
		// Set text on "Address"-button:
		if(selectedAddress != null)
			addressButton.setText(getAddressButtonText(selectedAddress));
		// Set text on "Pickup time..."-button:
		if(pickupTimeDate != null) {
			// Set formatted date:
			final String dateText = DateFormat.getLongDateFormat(getApplicationContext()).format(pickupTimeDate);
			final String timeText = DateFormat.getTimeFormat(getApplicationContext()).format(pickupTimeDate);
			pickupTimeButton.setText(getString(R.string.format_short_date_and_time, dateText, timeText));
		}
		// Set label on header textview:
		headerTextView.setText(includePickupTime? R.string.i_would_like_a_taxi_later : R.string.i_would_like_a_taxi_now);
		// If we've selected address/time the order can be placed
		if((selectedAddress != null) && (!includePickupTime || (pickupTimeDate != null))) {
			orderNowButton.setClickable(true);
			orderNowButton.setEnabled(true);
			orderNowButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	protected String getAddressButtonText(final Address address) {
		final String streetAndNumber = address.getStreetAndNumber();
		final String postalCode = address.getPostalCode();
		final String postalPlace = address.getPostalPlace();
		String addressButtonText = null;
		// When either postal part exists, the missing one becomes an empty string in the format.
		// When both are null, only the street and number are shown.
		if(postalCode != null || postalPlace != null) {
			addressButtonText = getString(R.string.street_postalcode_postalplace, 
					address.getStreetAndNumber(), 
					(postalCode != null? postalCode : ""), 
					(postalPlace != null? postalPlace : "")
			);
		}
		else {
			addressButtonText = streetAndNumber;
		}
		return addressButtonText;
	}
	
	//-----------------------------------------------------------------------
	// ORDER TAXI:
	//-----------------------------------------------------------------------
	/**
	 * Method for ordering the taxi, or first asking for the phone number, the name or displaying the suti email dialog.
	 * Triggered by "Order!"-button.
	 */
	protected void orderTaxi() {
		// If we do not have the user's phone number, have the user enter it:
		if(!taxiSettings.isPhoneNumberStored()) {
			showDialog(DIALOG_PHONE_NUMBER);
		}
        else if (!taxiSettings.isNameStored()) {
            final Intent editnameIntent = new Intent(getApplicationContext(), EditNameActivity.class);
            // onActivityResult has no case for ACTIVITY_RESULT_ENTERED_NAME, so returning from
            // this screen does not place the order by itself.
            startActivityForResult(editnameIntent, ACTIVITY_RESULT_ENTERED_NAME);
        }
        else if(taxiSettings.isEmailWarningShown() == false) {
            showDialog(DIALOG_SUTI_EMAIL);

        }
		else {
			// Blocks a second order while the task runs. onPostExecute makes the button clickable
			// again on both success and failure.
			orderNowButton.setClickable(false);

            // Create order object, populate properties and execute order as AsyncTask:
            Order order = new Order();
            // Set information on order:
            // Name:
            order.setName(taxiSettings.getFirstName() + " " + taxiSettings.getLastName());
            // Customer phone number:
            order.setCustomer(taxiSettings.getPhoneNumber());
            // Address:
            order.setAddress(selectedAddress);
            // Pickup time:
            order.setPickupTime(pickupTimeDate);
            // Device ID, prefixed by the e-mail if one is stored:
            String deviceId = "";
            if(taxiSettings.isEmailStored()) {
                deviceId = deviceId + taxiSettings.getEmail() + "|";
            }
            deviceId = deviceId + uniqueDeviceId;
            order.setDeviceId(deviceId);

			OrderTaxiAsyncTask orderTaxiAsyncTask = new OrderTaxiAsyncTask();
            orderTaxiAsyncTask.execute(order);
		}
	}

	/**
	 * Task for ordering taxi from taxi central.
	 *
	 */
	protected class OrderTaxiAsyncTask extends AsyncTask<Order, String, Order> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_ORDERING_PROGRESS);
		}

		@Override
		protected Order doInBackground(Order... orders) {
			Order orderResult = null;
			try {
				// The DataManager instance is selected by the taxi central id string resource.
				final DataManager dataManager = DataManager.getInstance(getApplicationContext().getString(R.string.taxi_central_id));
				orderResult = dataManager.placeOrder(orders[0]);
			}
			catch (DataException e) {
				logger.error("Got DataException while trying to place order.", e);
				// Publish error message
				publishProgress(getString(R.string.unable_to_order_taxi, getString(R.string.taxi_central_name), getString(R.string.phone_number)));
			}
			return orderResult;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			displayErrorDialog(values[0]);
		}
		
		@Override
		protected void onPostExecute(Order resultOrder) {
			// On success the order is stored locally and the orders screen replaces this one. If
			// storing fails, the order has still been placed; only the local copy is lost.
			if(resultOrder != null) {
				// The order was placed - display orders activity
				DatabaseAdapter databaseAdapter = null;
				try {
					databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
					databaseAdapter.addOrder(resultOrder);
					startActivity(new Intent(getApplicationContext(), OrdersActivity.class));
					finish();					
				}
				catch(SQLException e) {
					logger.error("Got SQLException while trying to store order.", e);					
					// Inform user that the order was placed, but that we could not store the information.
					displayErrorDialog(getString(R.string.order_ok_but_order_storage_failed));
				}
				finally {
					if(databaseAdapter != null)
						databaseAdapter.close();
				}
			}
			// Runs for both outcomes, including after finish(), so the progress dialog is always
			// dismissed.
			orderNowButton.setClickable(true);
			dismissDialog(DIALOG_ORDERING_PROGRESS);
		}
		
        protected void displayErrorDialog(String errorMsg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OrderTaxiActivity.this);
            builder.setMessage(errorMsg)
                   .setCancelable(true)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
	}
	
	//-----------------------------------------------------------------------
	// DIALOG
	//-----------------------------------------------------------------------
	protected String uniqueDeviceId;

	/**
	 * Managed dialogs are created only once per id and then reused. Values read here, such as
	 * emailIsStored, stay fixed for later showings.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_PHONE_NUMBER: {
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_phone_number, (ViewGroup) findViewById(R.id.dialog_phone_number));
				final EditText phoneNumberEditText = (EditText)dialogView.findViewById(R.id.edittext_phone_number);
				final EditText phoneNumberConfirmEditText = (EditText)dialogView.findViewById(R.id.edittext_phone_number_confirm);
				Button okBtn = (Button) dialogView.findViewById(R.id.button_ok);
				TextView phoneNumberConfirmationTextView = (TextView)dialogView.findViewById(R.id.textview_phone_number_confirmation);
				
				phoneNumberEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));
				if(taxiSettings.isPhoneNumberConfirmed())
					phoneNumberEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));
				// Any edit to the number clears the confirmation field, so both fields must be
				// typed to match again.
				phoneNumberEditText.addTextChangedListener(new TextWatcher() {				
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						phoneNumberConfirmEditText.setText("");
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialogView);
				builder.setTitle(R.string.my_phone_number);
				
				// OK button:
				okBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						final String number = phoneNumberEditText.getText().toString();
						final String confirmedNumber = phoneNumberConfirmEditText.getText().toString();
						// The number is stored and marked confirmed only when it is valid and both
						// entries are equal.
						if(TaxiSettings.isPhoneNumberValid(number, true)) {
							if(number.equals(confirmedNumber)) {
								// Store phone number:
								taxiSettings.setPhoneNumber(number);
								taxiSettings.setPhoneNumberConfirmed(true);
								taxiSettings.commitChanges();
								
								// Dismiss dialog:
								dismissDialog(DIALOG_PHONE_NUMBER);
								
								// Go on with ordering taxi:
								orderTaxi();
							}
							else {
								Toast.makeText(getApplicationContext(), R.string.phone_number_confirmation_error, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(getApplicationContext(), R.string.phone_number_requirements, Toast.LENGTH_LONG).show();
						}
					}
				});
				// Cancel button:
				Button cancelButton = (Button)dialogView.findViewById(R.id.button_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_PHONE_NUMBER);
					}
				});
				
				dialog = builder.create();
			}
			break;
			case DIALOG_ORDERING_PROGRESS:
				// ProgressDialog.show displays the dialog at once; it is returned so dismissDialog
				// can close it by id.
				dialog = ProgressDialog.show(this, null, getString(R.string.ordering_taxi), true);
			break;
			case DIALOG_SUTI_EMAIL:
				final boolean emailIsStored = taxiSettings.isEmailStored();
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle((emailIsStored ? R.string.alert_suti_email_warning_title_has_email : R.string.alert_suti_email_warning_title))
						.setMessage(emailIsStored ? R.string.alert_suti_email_warning_message_short : R.string.alert_suti_email_warning_message_long)
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								taxiSettings.setEmailWarningShown(true);
								taxiSettings.commitChanges();
							}
					});
				dialog = builder.create();					
			break;
		}
		return dialog;
	}
}
