/*
 * Final step of a flight taxi booking. The user says whether they have luggage, the Order passed
 * in through the intent is marked to match, and the order is then booked. Before booking,
 * showConfirmation walks a chain of managed dialogs: it gets a confirmed phone number, may offer
 * to take an email address, and then asks for confirmation. Each dialog's handlers call back into
 * showConfirmation or showDialog, so the chain resumes wherever data is still missing. Confirming
 * runs FlightOrderTaxiAsyncTask, which sends the order with the stored contact details off the UI
 * thread, saves the returned order locally and opens FlightConfirmation, or else shows an error
 * dialog.
 */
package com.drararix.taxi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

public class FlightLuggageActivity extends BaseActivity {

    /**
     * Ids of the managed dialogs; onCreateDialog switches on them, and showDialog and
     * dismissDialog must be passed the same values.
     */
    protected static final int DIALOG_PHONE_NUMBER = 1;
    protected static final int DIALOG_ORDERING_PROGRESS = 2;
    protected static final int DIALOG_EMAIL = 3;
    protected static final int DIALOG_EMAIL_ASK = 4;
    protected static final int DIALOG_ORDER_CONFIRMATION = 5;
    /**
     * Shared by every dialog and by the background task: it is read to decide which dialog comes
     * next and written by the phone and email dialogs.
     */
    protected TaxiSettings taxiSettings;
    /**
     * The order being booked: the luggage buttons change its flight, bookFlightTaxi changes its
     * state, and this object is what gets sent.
     */
    Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_luggage);
        taxiSettings = new TaxiSettings(getApplicationContext());

        // The intent must carry an Order under BUNDLE_ORDER with a non-null flight, because both
        // button handlers call getFlight() on it.
        order = (Order) getIntent().getExtras().getSerializable(Constants.BUNDLE_ORDER);
        logger.debug("Order : " + order);

        findViewById(R.id.btnLuggage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("Yes, we have luggage! " + order.getFlight().getFlightId());
                order.getFlight().setHasLuggage(true);
                // Passing true lets the chain offer the email question when no email is stored
                // yet.
                showConfirmation(true);
            }
        });
        findViewById(R.id.btnNoLuggage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                order.getFlight().setHasLuggage(false);
                showConfirmation(true);
            }
        });

    }

    /**
     * Picks the next dialog: a missing phone number always comes first; the email question appears
     * only when no email is stored and the caller allows asking; otherwise the order confirmation.
     * Callers pass false once the email question has been answered, so declining does not bring
     * the same question back. Example: no email stored, the user taps No, and
     * showConfirmation(false) goes straight to DIALOG_ORDER_CONFIRMATION.
     */
    protected void showConfirmation(boolean askForEmailIfNotPresent) {
        if ( !taxiSettings.isPhoneNumberStored() ) {
            showDialog(DIALOG_PHONE_NUMBER);
        } else if ( !taxiSettings.isEmailStored() && askForEmailIfNotPresent ) {
            showDialog(DIALOG_EMAIL_ASK);
        } else {
            showDialog(DIALOG_ORDER_CONFIRMATION);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch ( id ) {
            case DIALOG_PHONE_NUMBER:
                LayoutInflater inflater = getLayoutInflater();
                // This dialog uses buttons from its own layout instead of AlertDialog buttons, so
                // it stays open on invalid input and closes only through dismissDialog.
                View layout = inflater.inflate(R.layout.dialog_phone_number,
                        (ViewGroup) findViewById(R.id.dialog_phone_number));
                final EditText phoneNumberEditText = (EditText) layout.findViewById(R.id.edittext_phone_number);
                final EditText phoneNumberConfirmEditText = (EditText) layout.findViewById(R.id.edittext_phone_number_confirm);
                final Button okBtn = (Button) layout.findViewById(R.id.button_ok);
                TextView view = (TextView) layout.findViewById(R.id.textview_phone_number_confirmation);

                //restore if set previously
                phoneNumberEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));

                if ( taxiSettings.isPhoneNumberConfirmed() ) {
                    phoneNumberEditText.setText(taxiSettings.getPhoneNumber(getApplicationContext()));
                }

                // Clear the confirmation edittext if we alter the first phone number
                phoneNumberEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Any edit of the first field, typing or deleting, empties the
                        // confirmation, so the user must retype it; the watcher is registered
                        // after the prefill above, so the prefill itself does not clear anything.
                        phoneNumberConfirmEditText.setText("");
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.my_phone_number);

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phoneNumber = phoneNumberEditText.getText().toString();
                        String confirmation = phoneNumberConfirmEditText.getText().toString();
                        // Two checks run in order: the number must pass TaxiSettings validation,
                        // then the confirmation must match it exactly. Each failure shows its own
                        // toast and keeps the dialog open.
                        if ( TaxiSettings.isPhoneNumberValid(phoneNumber, false)) {
                            if ( phoneNumber.equals(confirmation) ) {
                                taxiSettings.setPhoneNumber(phoneNumber);
                                taxiSettings.setPhoneNumberConfirmed(true);
                                // The number is stored, marked confirmed and committed before
                                // showConfirmation runs, so the chain sees the new values and
                                // moves on to the email or confirmation step.
                                taxiSettings.commitChanges();

                                dismissDialog(DIALOG_PHONE_NUMBER);
                                showConfirmation(true);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.phone_number_confirmation_error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.phone_number_requirements, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                layout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling only closes the dialog; nothing is booked and the luggage
                        // choice on the order stays set, so tapping a luggage button again
                        // restarts the chain.
                        dismissDialog(DIALOG_PHONE_NUMBER);
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_ORDERING_PROGRESS:
                // ProgressDialog.show both creates and displays an indeterminate dialog with no
                // title; onPostExecute dismisses it.
                dialog = ProgressDialog.show(this, null, getString(R.string.ordering_taxi), true);
                break;

            case DIALOG_EMAIL:
                LayoutInflater inflaterEmail = getLayoutInflater();
                View layoutEmail = inflaterEmail.inflate(R.layout.dialog_email,
                        (ViewGroup) findViewById(R.id.dialog_email));
                final EditText editMail = (EditText) layoutEmail.findViewById(R.id.edittext_email);
                //restore if set previously
                editMail.setText(taxiSettings.getEmail());

                AlertDialog.Builder builderEmail = new AlertDialog.Builder(this);
                builderEmail.setView(layoutEmail);
                builderEmail.setTitle(R.string.email);



                layoutEmail.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        String email = editMail.getText().toString();
                        // On valid input the email is saved and committed, then
                        // showConfirmation(false) goes on to the order confirmation without asking
                        // about email again.
                        if ( TaxiSettings.isEmailValid(email, true)) {
                            taxiSettings.setEmail(email);
                            editMail.setText(email);
                            taxiSettings.commitChanges();
                            dismissDialog(DIALOG_EMAIL);
                            showConfirmation(false);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.email_requirements, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                layoutEmail.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(DIALOG_EMAIL);
                    }
                });

                dialog = builderEmail.create();
                break;

            case DIALOG_EMAIL_ASK:
                AlertDialog.Builder builderAsk = new AlertDialog.Builder(this)
                        .setTitle(R.string.email)
                        .setMessage(R.string.fly_taxi_confirmation_on_mail)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes swaps this question for the email entry dialog, whose OK
                                // continues the chain.
                                dismissDialog(DIALOG_EMAIL_ASK);
                                showDialog(DIALOG_EMAIL);
                            }
                        })

                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // No continues without an email; false stops showConfirmation from
                                // showing this question again.
                                dismissDialog(DIALOG_EMAIL_ASK);
                                showConfirmation(false);
                            }
                        });

                dialog = builderAsk.create();
                break;


            case DIALOG_ORDER_CONFIRMATION:
                AlertDialog.Builder builderConfirmation = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.confirmation_desc)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissDialog(DIALOG_ORDER_CONFIRMATION);
                                // Dismissing first means the confirmation is gone before the
                                // task's progress dialog appears.
                                bookFlightTaxi();

                            }
                        })

                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissDialog(DIALOG_ORDER_CONFIRMATION);
                            }
                        });

                dialog = builderConfirmation.create();
                break;


            default:
                dialog = null;

        }
        return dialog;
    }



    /**
     * The order is marked COMPLETED before it is sent, so COMPLETED is the state that gets placed.
     */
    protected void bookFlightTaxi() {
        order.setOrderState(OrderState.COMPLETED);
        new FlightOrderTaxiAsyncTask().execute(order);
    }

    /**
     * Places the order off the UI thread: a progress dialog in onPreExecute, the remote call in
     * doInBackground, then navigation or an error in onPostExecute. The String progress type
     * carries error messages, not progress.
     */
    protected class FlightOrderTaxiAsyncTask extends AsyncTask<Order, String, Order> {

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_ORDERING_PROGRESS);
        }

        @Override
        protected Order doInBackground(Order... orders) {
            Order resultOrder;
            try {
                // Runs on a background thread; phone, email and names are read from settings at
                // send time, and only the first order argument is used.
                resultOrder = DataManager.getInstance(getApplicationContext()
                        .getString(R.string.taxi_central_id)).placeFlightOrder(orders[0],
                        taxiSettings.getPhoneNumber(), taxiSettings.getEmail(), taxiSettings.getFirstName(),
                        taxiSettings.getLastName());
            } catch (DataException e) {
                logger.error("Got DataException while trying to place order.", e);
                // publishProgress hands the message to onProgressUpdate on the UI thread, because
                // a dialog cannot be shown from here; the null result tells onPostExecute that
                // placing failed.
                publishProgress(getString(R.string.unable_to_order_taxi,
                        getString(R.string.taxi_central_name), getString(R.string.phone_number)));
                resultOrder = null;
            }
            return resultOrder;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published message is shown.
            displayErrorDialog(values[0]);
        }

        @Override
        protected void onPostExecute(Order resultOrder) {
            if ( resultOrder != null ) {
                DatabaseAdapter databaseAdapter = null;
                try {
                    // databaseAdapter stays null if the constructor or open throws, which is why
                    // finally checks it before closing.
                    databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
                    databaseAdapter.addOrder(resultOrder);

                    // Navigation happens only after the local save succeeds; finish removes this
                    // screen, so Back does not return to the luggage choice.
                    Intent confirmationIntent = new Intent(FlightLuggageActivity.this,    FlightConfirmation.class);
                    confirmationIntent.putExtra(Constants.BUNDLE_ORDER, resultOrder);

                    startActivity(confirmationIntent);
                    finish();
                } catch (SQLException e ) {
                    logger.error("Got SQLException while trying to store order.", e);
                    // The order was placed remotely but not saved locally, so the user stays on
                    // this screen with a message that says so.
                    displayErrorDialog(getString(R.string.order_ok_but_order_storage_failed));
                } finally {
                    if ( databaseAdapter != null ) {
                        databaseAdapter.close();
                    }
                }
            } else {
                displayErrorDialog(getString(R.string.unable_to_order_taxi,
                        getString(R.string.taxi_central_name), getString(R.string.phone_number)));
            }
            // Runs after either branch, including after startActivity and finish, so the progress
            // dialog shown in onPreExecute is closed whatever the outcome.
            dismissDialog(DIALOG_ORDERING_PROGRESS);
        }
    }
}
