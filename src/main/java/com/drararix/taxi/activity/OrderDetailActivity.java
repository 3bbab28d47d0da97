/*
 * Shows one stored taxi order, chosen by the id in the launching intent, and keeps the screen in
 * step with that order's state. updateUi picks a layout from the order state and wires its buttons
 * back to onClick, which leads to favourite toggling, receipt e-mailing, cancelling or the taxi
 * map. While the order is active the activity binds to OrderUpdateService and redraws when the
 * service reports a change through orderUpdated. Otherwise a Timer started in onResume runs
 * OrderUpdateAsyncTask every twenty seconds, and onPause undoes both paths. Network work runs in
 * AsyncTasks whose results come back to the UI thread and to managed dialogs keyed by the DIALOG_
 * ids.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.FavouriteAddress;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.service.OrderUpdateService;
import com.drararix.taxi.settings.TaxiSettings;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the click listener for every button it wires up and as the listener the update
 * service calls back; each update replaces the shared field order and is then redrawn.
 */
public class OrderDetailActivity
    extends Activity
    implements View.OnClickListener, OrderUpdateService.OrderUpdateListener
{
    private static final Logger logger = Logger.getLogger(OrderTaxiActivity.class.getName(), Constants.LOG_LEVEL);

    /**
     * Ids for the managed dialogs built in onCreateDialog; showDialog and dismissDialog must use
     * the same id, and the Activity reuses the dialog it built for an id on later calls.
     */
    protected static final int DIALOG_CANCEL_ORDER = 1;
    protected static final int DIALOG_CANCELLING_PROGRESS = 2;
    protected static final int DIALOG_EMAILING_PROGRESS = 3;
    protected static final int DIALOG_ENTER_EMAIL = 4;

    /**
     * Period of the completed-order polling Timer; the first run happens at once, then one follows
     * every 20 seconds.
     */
    protected static final long UPDATE_INTERVAL = 20000; // ms

    /**
     * Replaced whole by orderUpdated and by OrderUpdateAsyncTask results; updateUi always reads
     * this field, so it must be set before each redraw.
     */
    protected Order order;
    /**
     * Stored favourite matching the order's address, or null when the address is not a favourite;
     * it sets the toggle's checked state and is the row deleteFavourite removes.
     */
    protected FavouriteAddress favouriteAddress;
    protected TaxiSettings taxiSettings;
    protected ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected and used by onPause to unregister this activity before unbinding.
     */
    protected OrderUpdateService.OrderUpdateServiceBinder orderUpdateServiceBinder;
    protected Timer timer;
    /**
     * Non-null once the rejection alert has been shown, which keeps later redraws from showing it
     * again.
     */
    protected AlertDialog rejectedAlert;
    /**
     * True from the start of an OrderUpdateAsyncTask until its result is applied, so timer ticks
     * that arrive while a task runs are skipped; it is read and written only on the UI thread.
     */
    protected boolean taskIsRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DatabaseAdapter databaseAdapter = null;

        try
        {
            // Each use opens its own adapter and closes it in finally, so no database handle
            // outlives the call, even when loading fails.
            databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
            // A missing extra gives -1, which is passed to getOrder as is.
            order = databaseAdapter.getOrder(getIntent().getIntExtra(Constants.BUNDLE_ORDER_ID, -1));
            // The lookup by address decides whether the favourite toggle starts checked.
            favouriteAddress = databaseAdapter.getFavouriteAddress(order.getAddress());
            updateUi();
        }
        catch (SQLException sqlException)
        {
            logger.error("Got SQLException while trying to load order.", sqlException);

            // finish does not end this method, so the finally block and the settings line below
            // still run after a failed load.
            Toast.makeText(getApplicationContext(), R.string.unable_to_load_order, Toast.LENGTH_LONG).show();
            finish();
        }
        finally
        {
            if (databaseAdapter != null)
            {
                databaseAdapter.close();
            }
        }

        // updateUi does not read taxiSettings, so creating it after the first draw is enough for
        // the click handlers and tasks that use it later.
        taxiSettings = new TaxiSettings(getApplicationContext());
    }

    /**
     * Rebuilds the whole screen from order on each call: setContentView replaces the previous
     * layout, so every listener is attached again. Each non-terminal state also asks the update
     * service to track the order, so every redraw repeats that startService request. After the
     * switch, pickup time and street are filled for every state, so each of the four layouts must
     * hold those two views.
     */
    protected void updateUi()
    {
        logger.debug("Updating ui for order [" + order + "]");

        switch (order.getOrderState())
        {
            // An active order with no taxi gets its own layout; once a taxi is assigned, the
            // missing break lets ACTIVE fall through and show the in-progress screen.
            case ACTIVE:
                // Set the view and listen for updates if we don't have a taxi assigned
                if (order.getAssignedTaxi() == null)
                {
                    setContentView(R.layout.activity_order_detail_active);

                    listenForOrderUpdates(order);

                    break;
                }

            case IN_PROGRESS:
                // getAssignedTaxi is dereferenced here without a check, so this branch expects a
                // taxi on the order, whether reached as IN_PROGRESS or by the ACTIVE fall-through.
                setContentView(R.layout.activity_order_detail_in_progress);
                ((TextView) findViewById(R.id.textview_taxi_id))
                    .setText(order.getAssignedTaxi().getName());

                Button locateButton = (Button) findViewById(R.id.button_locate);
                // The taxi name is passed as a format argument to the button's label string.
                locateButton.setText(getString(R.string.where_is_my_taxi, order.getAssignedTaxi().getName()));
                locateButton.setOnClickListener(this);

                listenForOrderUpdates(order);
                break;

            case COMPLETED:
            case DELETED:
            case REJECTED:
                // The three terminal states share one layout. Only REJECTED adds the alert, once
                // per screen, which can be closed only with its OK button.
                if (order.getOrderState() == OrderState.REJECTED && rejectedAlert == null)
                {
                    Resources res = getResources();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_order_rejected_title)
                        .setCancelable(false)
                        .setMessage(String.format(res.getString(R.string.alert_order_rejected_message), res.getString(R.string.phone_number)))
                        .setNeutralButton(android.R.string.ok, null);
                    // show both builds and displays the alert; keeping the result marks the
                    // rejection as already reported.
                    rejectedAlert = builder.show();
                }

                setContentView(R.layout.activity_order_detail_completed);

                // The resource is a string parsed as a boolean, so only "true" in any letter case
                // hides the receipt button; any other text keeps it.
                boolean sutiNoReceipt = Boolean.parseBoolean(getString(R.string.suti_no_receipt));

                // hide the receipt button for Suti
                if (sutiNoReceipt || order.getOrderState() == OrderState.DELETED)
                {
                    findViewById(R.id.button_send_receipt).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.button_send_receipt).setOnClickListener(this);
                }

                ToggleButton favouriteToggleButton = (ToggleButton) findViewById(R.id.toggle_favourite);
                favouriteToggleButton.setOnClickListener(this);
                // Checked exactly when a stored favourite was found for this address.
                favouriteToggleButton.setChecked(favouriteAddress != null);

                ((TextView) findViewById(R.id.textview_taxi_id))
                    .setText(order.getAssignedTaxi() != null ? order.getAssignedTaxi().getName() : null);

                ((TextView) findViewById(R.id.textview_time_start))
                    .setText(getFormattedTime(order.getStartTime()));

                ((TextView) findViewById(R.id.textview_time_end))
                    .setText(getFormattedTime(order.getEndTime()));

                ((TextView) findViewById(R.id.textview_trip_distance))
                    .setText(getFormattedDistance(order.getDistance()));

                ((TextView) findViewById(R.id.textview_time_trip))
                    .setText(getFormattedTimeUsage(order.getEndTime() - order.getStartTime()));

                ((TextView) findViewById(R.id.textview_fare))
                    .setText(getFormattedCurrency(order.getFare()));

                break;

            default:
                // Every state not handled above uses the layout with the cancel button and is
                // tracked by the update service like the active states.
                setContentView(R.layout.activity_order_detail_ordered);
                findViewById(R.id.button_cancel).setOnClickListener(this);

                listenForOrderUpdates(order);

                break;
        }

        ((TextView) findViewById(R.id.textview_pickup_time))
            .setText(getFormattedTimeAndDate(order.getPickupTime()));

        ((TextView) findViewById(R.id.textview_street))
            .setText(order.getAddress().getStreet());

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Active orders are followed by the bound service and all others by the polling Timer, so
        // only one of the two update paths runs at a time.
        if (order.isActive())
        {
            // Bind to the order update service and start listening for updates
            serviceConnection = new OrderUpdateServiceConnection();
            Intent intent = new Intent(getApplicationContext(), OrderUpdateService.class);
            // BIND_AUTO_CREATE creates the service for the binding; startService also starts it,
            // so it keeps running after this activity unbinds in onPause.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            startService(intent);
        }
        else
        {
            startCompletedOrderUpdates();
        }
    }

    @Override
    protected void onPause()
    {
        // Unregister first so the service stops calling back into an activity that is no longer in
        // front.
        if (orderUpdateServiceBinder != null)
        {
            orderUpdateServiceBinder.removeListener(this);
        }

        if (serviceConnection != null)
        {
            unbindService(serviceConnection);
            // Cleared so that a resume that does not bind again has nothing to unbind.
            serviceConnection = null;
        }

        // Stops the polling Timer; onResume builds a new one each time, because a cancelled Timer
        // cannot be scheduled again.
        stopCompletedOrderUpdates();

        super.onPause();
    }

    /**
     * The redraw is posted with runOnUiThread because view changes must happen on the UI thread
     * and this callback comes from the service. Updates for other order ids are ignored; a
     * matching one replaces the field before the redraw reads it.
     */
    @Override
    public void orderUpdated(final Order order)
    {
        if (order.getId() == this.order.getId())
        {
            this.order = order;

            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    updateUi();
                }
            });
        }
    }

    @Override
    public void orderRejected(final Order order)
    {
        // A rejected order is handled like any other update; updateUi sees the REJECTED state and
        // shows the alert.
        orderUpdated(order);
    }

    /**
     * Seconds since the epoch are multiplied by 1000 for Date; zero or a negative value means no
     * time and yields null, which leaves the TextView empty.
     */
    protected CharSequence getFormattedTimeAndDate(long unixTimestampInSecs)
    {
        return unixTimestampInSecs <= 0 ? null :
                DateFormat.format(getString(R.string.format_long_date_and_time), new Date(unixTimestampInSecs * 1000));
    }

    /**
     * Returns the not-available string for a missing time, otherwise the localized long date and
     * the localized time joined by the format_short_date_and_time resource.
     */
    protected String getFormattedTime(long unixTimestampInSecs)
    {
        String text;

        if (unixTimestampInSecs <= 0)
        {
            text = getString(R.string.na);
        }
        else
        {
            Date date = new Date(unixTimestampInSecs * 1000);

            String dateStr = DateFormat.getLongDateFormat(getApplicationContext()).format(date);
            String timeStr = DateFormat.getTimeFormat(getApplicationContext()).format(date);
            text = getString(R.string.format_short_date_and_time, dateStr, timeStr);
        }

        return text;
    }

    /**
     * NaN is tested apart because every comparison with NaN is false, so distance <= 0 alone would
     * let it through.
     */
    protected String getFormattedDistance(double distance)
    {
        String text;

        if ((distance <= 0) || Double.isNaN(distance))
        {
            text = getString(R.string.na);
        }
        else
        {
            text = getString(R.string.distance_km, DecimalFormat.getInstance().format(order.getDistance()));
        }

        return text;
    }

    /**
     * Splits a duration in seconds into hours, minutes and seconds; for 3725: seconds 3725 % 60 =
     * 5, minutes 3725 / 60 = 62, hours 62 / 60 = 1, minutes 62 % 60 = 2, giving the arguments 1,
     * 2, 5. The caller passes end minus start, so a missing or earlier end time gives zero or less
     * and shows the not-available text.
     */
    protected String getFormattedTimeUsage(long timeUsageInSeconds)
    {
        String text;

        if (timeUsageInSeconds <= 0)
        {
            text = getString(R.string.na);
        }
        else
        {
            int seconds = (int) (timeUsageInSeconds % 60);
            int minutes = (int) (timeUsageInSeconds / 60);
            int hours = minutes / 60;
            minutes = minutes % 60;

            text = getString(R.string.format_time_usage, hours, minutes, seconds);
        }

        return text;
    }

    /**
     * The value is divided by 100 before formatting, so 12550 shows as 125.5 in the default
     * locale's number format; zero, negative or NaN shows the not-available text.
     */
    private String getFormattedCurrency(double value)
    {
        String text;

        if ((value <= 0) || Double.isNaN(value))
        {
            text = getString(R.string.na);
        }
        else
        {
            text = getString(R.string.format_fare, DecimalFormat.getInstance().format(value / 100));
        }
        return text;
    }

    /**
     * Hands the order id to OrderUpdateService through startService; calling it again while the
     * service runs delivers the same id to the service once more.
     */
    protected void listenForOrderUpdates(Order order)
    {
        startService(new Intent(getApplicationContext(), OrderUpdateService.class)
            .putExtra(Constants.BUNDLE_ORDER_ID, order.getId()));
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the id of the clicked view; updateUi sets this listener only on these four
        // views.
        switch (v.getId())
        {
            case R.id.button_cancel:
                if (order != null)
                {
                    showDialog(DIALOG_CANCEL_ORDER);
                }
                break;

            case R.id.toggle_favourite:

                ToggleButton favouriteToggleButton = (ToggleButton) v;

                // The ToggleButton has already flipped when onClick runs, so checked means the
                // user has just marked the address as a favourite.
                if (favouriteToggleButton.isChecked())
                {
                    addFavourite();
                }
                else
                {
                    deleteFavourite();
                }
                break;

            case R.id.button_send_receipt:
                sendReceipt();
                break;

            case R.id.button_locate:
                // The map screen receives only the order id.
                startActivity(new Intent(getApplicationContext(), TaxiLocationMapActivity.class)
                    .putExtra(Constants.BUNDLE_ORDER_ID, order.getId()));
                break;
        }
    }

    /**
     * Called by the Activity the first time each id is shown; the returned dialog is reused for
     * later showDialog calls with that id, so the e-mail field is filled from settings only when
     * that dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_CANCEL_ORDER:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_order)
                    .setMessage(R.string.do_you_want_to_cancel_this_order)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissed before cancelOrder, whose task then shows the cancelling
                            // progress dialog in its place.
                            OrderDetailActivity.this.dismissDialog(DIALOG_CANCEL_ORDER);
                            cancelOrder();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            OrderDetailActivity.this.dismissDialog(DIALOG_CANCEL_ORDER);
                        }

                    });
                dialog = builder.create();
                break;

            case DIALOG_CANCELLING_PROGRESS:
                // Indeterminate and not cancelable, so the user waits until CancelOrderAsyncTask
                // dismisses it.
                dialog = ProgressDialog.show(this, null, getString(R.string.cancelling_order), true);
                break;

            case DIALOG_EMAILING_PROGRESS:
                // Indeterminate like the cancelling dialog but cancelable, so a back press can
                // close it while the receipt is still being sent.
                dialog = ProgressDialog.show(this, null, getString(R.string.sending_receipt), true, true);
                break;

            case DIALOG_ENTER_EMAIL:
                View layout = getLayoutInflater().inflate(R.layout.dialog_email,
                    (ViewGroup) findViewById(R.id.dialog_email));

                final EditText editText = (EditText) layout.findViewById(R.id.edittext_email);
                editText.setText(taxiSettings.getEmail());

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.email);

                // The layout's own OK and cancel buttons are used instead of builder buttons, so
                // an invalid address keeps the dialog open with a toast; a valid one is saved, the
                // dialog dismissed and sendReceipt called again, which now finds the stored
                // address and starts the task.
                layout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String email = editText.getText().toString();
                        if (TaxiSettings.isEmailValid(email, false))
                        {
                            taxiSettings.setEmail(email);
                            taxiSettings.commitChanges();
                            dismissDialog(DIALOG_ENTER_EMAIL);

                            sendReceipt();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.email_requirements, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                });

                layout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(DIALOG_ENTER_EMAIL);
                    }
                });

                dialog = builder.create();

                break;

        }

        return dialog;
    }

    /**
     * Stores the order's address as a favourite and keeps the returned row, which deleteFavourite
     * later needs; an SQLException is only logged.
     */
    protected void addFavourite()
    {
        DatabaseAdapter databaseAdapter = null;

        try
        {
            databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
            favouriteAddress = databaseAdapter.addFavouriteAddress(new FavouriteAddress(order.getAddress()));
        }
        catch (SQLException sqlException)
        {
            logger.error("Got SQLException while trying to add address as favourite.", sqlException);
        }
        finally
        {
            if (databaseAdapter != null)
            {
                databaseAdapter.close();
            }
        }
    }

    /**
     * Does nothing when no favourite is known; the field is cleared only after the delete
     * succeeds, so a failed delete leaves it set.
     */
    protected void deleteFavourite()
    {
        if (favouriteAddress != null)
        {
            DatabaseAdapter databaseAdapter = null;

            try
            {
                databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
                databaseAdapter.deleteFavouriteAddress(favouriteAddress);
                favouriteAddress = null;
            }
            catch (SQLException sqlException)
            {
                logger.error("Got SQLException while trying to delete favourite address.", sqlException);
            }
            finally
            {
                if (databaseAdapter != null)
                {
                    databaseAdapter.close();
                }
            }
        }
    }

    /**
     * Runs the cancel request off the UI thread; the task shows and dismisses the progress dialog
     * and finishes the activity on success.
     */
    protected void cancelOrder()
    {
        new CancelOrderAsyncTask(this).execute(order);
    }

    /**
     * With a valid stored address the receipt is sent at once; otherwise the e-mail dialog asks
     * for one and calls back into this method.
     */
    protected void sendReceipt()
    {
        String email = taxiSettings.getEmail();
        if (TaxiSettings.isEmailValid(email, false))
        {
            new SendReceiptAsyncTask(OrderDetailActivity.this, order).execute(email);
        }
        else
        {
            // open the "enter e-mail"-dialog
            showDialog(DIALOG_ENTER_EMAIL);
        }
    }

    /**
     * The Handler is created on the calling thread, the UI thread when called from onResume, so
     * each tick of the TimerTask, which runs on the Timer's own thread, is handed over to the UI
     * thread where taskIsRunning is read and the AsyncTask started. Ticks that come while a task
     * runs are dropped rather than queued.
     */
    protected void startCompletedOrderUpdates()
    {
        if (order != null)
        {
            timer = new Timer();

            final Handler handler = new Handler();
            final TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // post a runnable to the handler
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!taskIsRunning)
                            {
                                OrderUpdateAsyncTask orderUpdateAsyncTask = new OrderUpdateAsyncTask();
                                orderUpdateAsyncTask.execute(order);
                            }
                        }
                    });
                }
            };
            // No delay before the first tick, then fixed-delay scheduling: each later tick is
            // timed from when the previous one actually ran.
            timer.schedule(timerTask, 0, UPDATE_INTERVAL);
        }
    }

    /**
     * The timer field is not cleared, but cancel on an already cancelled Timer has no effect, so
     * repeated pauses do nothing more.
     */
    protected void stopCompletedOrderUpdates()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Sends a receipt for the given order to the address passed to execute, with the progress
     * dialog shown for the duration.
     */
    protected class SendReceiptAsyncTask
        extends AsyncTask<String, Integer, Boolean>
    {
        protected Activity activity;
        protected Order order;

        public SendReceiptAsyncTask(Activity activity, Order order)
        {
            this.activity = activity;
            this.order = order;
        }

        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_EMAILING_PROGRESS);
        }

        @Override
        protected Boolean doInBackground(String... emails)
        {
            Boolean success;

            try
            {
                // Runs on the background thread; only emails[0] is used.
                success = DataManager
                    .getInstance(getApplicationContext().getString(R.string.taxi_central_id))
                    .sendReceipt(order, emails[0]);
            }
            catch (DataException dataException)
            {
                // Something went wrong while trying to send e-mail
                logger.error("Got DataException while trying to send receipt.", dataException);
                logger.debug("E-mail: [" + emails[0] + "], order: [" + order + "]");
                // Any DataException counts as a failure, so the user sees the not-sent dialog
                // instead of an error.
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Display message to user and dismiss progress dialog
            if (success == true)
            {
                // The result dialogs are built fresh each time rather than managed, so each send
                // shows its own.
                displayDialog(R.string.receipt_was_sent, R.string.the_receipt_for_the_trip_has_been_sent_to_your_email_address);
            }
            else
            {
                displayDialog(R.string.receipt_was_not_sent, R.string.failed_to_send_receipt);
            }

            // The progress dialog is dismissed through the activity kept by the constructor, and
            // the reference is then dropped because the task is done.
            activity.dismissDialog(DIALOG_EMAILING_PROGRESS);
            activity = null;
        }

        protected void displayDialog(Integer resourceIdTitle, Integer resourceIdMessage)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
            builder.setTitle(resourceIdTitle)
                .setMessage(resourceIdMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // don't do anything
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Polls the server for the given orders, writes any change to the database and returns the
     * same array, from which onPostExecute takes element 0 as the new order.
     */
    public class OrderUpdateAsyncTask
        extends AsyncTask<Order, Integer, Order[]>
    {

        @Override
        protected void onPreExecute()
        {
            taskIsRunning = true;
        }

        @Override
        protected Order[] doInBackground(Order... params)
        {
            if (params != null)
            {
                DatabaseAdapter databaseAdapter = null;

                try
                {
                    databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
                    DataManager dataManager = DataManager
                        .getInstance(getApplicationContext().getString(R.string.taxi_central_id));

                    for (Order order : params)
                    {
                        // The copy taken before the server call lets the code tell afterwards
                        // whether updateOrder changed the order; an unchanged order causes no
                        // database write.
                        Order existingOrder = (Order) order.clone();

                        try
                        {
                            dataManager.updateOrder(order, taxiSettings.shouldSendEmailReceipt(), taxiSettings.getEmail());

                            if (!order.equals(existingOrder))
                            {
                                // An order that has just left the active state is removed from the
                                // database when trips are not to be stored; any other change is
                                // saved with updateOrder.
                                if(existingOrder.isActive() && !order.isActive() &&
                                    !taxiSettings.shouldStoreTrips())
                                {
                                    databaseAdapter.deleteOrder(order);
                                }
                                else
                                {
                                    databaseAdapter.updateOrder(order);
                                }
                            }
                        }
                        catch (DataException dataException)
                        {
                            // A failed server call for one order is logged and the loop moves on
                            // to the next.
                            logger.error("Got DataException while trying to update order.");
                        }
                    }
                }
                catch (SQLException sqlException)
                {
                    logger.error("Got SQLException while trying to update order.", sqlException);
                    logger.debug(order.toString());
                }
                catch (CloneNotSupportedException cloneException)
                {
                    // A clone failure ends the loop for all remaining orders, but the array is
                    // still returned.
                    logger.error("Got CloneNotSupportedException while trying to clone order.");
                }
                finally
                {
                    if (databaseAdapter != null)
                    {
                        databaseAdapter.close();
                    }
                }
            }

            return params;
        }

        @Override
        protected void onPostExecute(Order[] result)
        {
            // Runs on the UI thread; the redraw may switch the layout, and the flag is cleared
            // last so the next tick can start a new task.
            order = result[0];
            updateUi();

            taskIsRunning = false;
        }
    }

    /**
     * Asks the server to cancel an order; the result is that order on success and null on refusal
     * or error.
     */
    protected class CancelOrderAsyncTask
        extends AsyncTask<Order, String, Order>
    {
        protected Activity activity;

        public CancelOrderAsyncTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_CANCELLING_PROGRESS);
        }

        @Override
        protected Order doInBackground(Order... orders)
        {
            Order order = null;

            try
            {
                if (DataManager
                    .getInstance(getApplicationContext().getString(R.string.taxi_central_id))
                    .cancelOrder(orders[0]) == true)
                {
                    // Only an explicit true from cancelOrder counts as success.
                    order = orders[0];
                }
            }
            catch (DataException dataException)
            {
                // Something went wrong while trying to cancel the order
                logger.error("Got DataException while trying to cancel order.", dataException);
                logger.debug("Order: [" + OrderDetailActivity.this.order + "]");
            }

            return order;
        }

        @Override
        protected void onPostExecute(Order resultOrder)
        {
            // Success removes the local copy of the order and closes the screen; if that delete
            // fails, the user is told the cancel went through but the order could not be stored.
            if (resultOrder != null)
            {
                DatabaseAdapter databaseAdapter = null;

                try
                {
                    // Delete order from database
                    databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
                    databaseAdapter.deleteOrder(resultOrder);

                    // Close this activity
                    finish();
                }
                catch (SQLException sqlException)
                {
                    logger.error("Got SQLException while trying to delete order.", sqlException);
                    displayErrorDialog(getString(R.string.cancel_ok_but_order_storage_failed));
                }
                finally
                {
                    if (databaseAdapter != null)
                    {
                        databaseAdapter.close();
                    }

                }
            }
            else
            {
                // If we failed to cancel the order, display message
                displayErrorDialog(getString(R.string.cancelling_order_failed,
                    getString(R.string.taxi_central_name), getString(R.string.phone_number)));
            }

            // Dismissed on both paths; finish does not take effect at once, so this call still
            // reaches the dialog.
            activity.dismissDialog(DIALOG_CANCELLING_PROGRESS);
            activity = null;
        }

        /**
         * Plain message dialog whose OK button only closes it.
         */
        protected void displayErrorDialog(String errorMsg)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
            builder.setMessage(errorMsg)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // don't do anything
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Links the bound service to this activity: on connect the binder is kept and the activity
     * registered as a listener, which onPause later reverses.
     */
    protected class OrderUpdateServiceConnection
        implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            orderUpdateServiceBinder = (OrderUpdateService.OrderUpdateServiceBinder) binder;
            orderUpdateServiceBinder.addListener(OrderDetailActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Do nothing
        }

    }

}
