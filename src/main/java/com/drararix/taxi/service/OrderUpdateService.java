/*
 * Polls for the state of every active order in the local database and tells registered listeners
 * about changes. Each start intent runs updateOrderStatus on the IntentService worker thread. It
 * has DataManager refresh each order, then saves or deletes the order, notifies listeners, and
 * calls rescheduleService. rescheduleService sets an alarm that broadcasts to
 * OrderUpdateBroadcastReceiver, which starts this service again 25 seconds later. The loop
 * continues only while active orders exist and at least one listener is registered through the
 * binder. The binder and the worker share orderUpdateListenerSet under its own lock.
 */
package com.drararix.taxi.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.SQLException;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.model.Taxi;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.receiver.OrderUpdateBroadcastReceiver;
import com.drararix.taxi.settings.TaxiSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This service will keep track of the status of active orders.
 * It will then notify any registered listeners if the order has been updated.
 *
 *
 */
public class OrderUpdateService extends IntentService {
    /**
     * Delay in milliseconds between polls, measured on the elapsed-realtime clock.
     */
    protected static final long UPDATE_INTERVAL = 25 * 1000;

    private static final Logger logger = Logger.getLogger(OrderUpdateService.class.getName(), Constants.LOG_LEVEL);
    protected IBinder orderUpdateServiceBinder = new OrderUpdateServiceBinder();
    /**
     * A plain HashSet, so every read and write goes through a synchronized block on the set
     * itself.
     */
    protected Set<OrderUpdateListener> orderUpdateListenerSet = new HashSet<OrderUpdateListener>();
    protected AlarmManager alarmManager;
    /**
     * Opened fresh on each poll and closed in updateOrderStatus's finally block; rescheduleService
     * reads it while it is still open.
     */
    protected DatabaseAdapter databaseAdapter;
    protected TaxiSettings taxiSettings;

    public OrderUpdateService() {
        // Create name is only used for debugging purposes. Could set any string.
        super("Order update service");
    }

    /**
     * Both fields are set here, before any intent is handled; updateOrder reads taxiSettings for
     * the receipt options.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        taxiSettings = new TaxiSettings(getApplicationContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time, so each start request does one full poll.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        updateOrderStatus();
    }

    /**
     * Binding only hands out the listener binder; a poll happens only when the service is started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return orderUpdateServiceBinder;
    }

    protected void updateOrderStatus() {
        TaxiSettings settings = new TaxiSettings(getApplicationContext());
        // Cleared first, so that a failed open leaves no adapter closed by an earlier poll.
        databaseAdapter = null;
        try {
            databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
            List<Order> orders = databaseAdapter.getActiveOrders();
            // With no active orders, rescheduleService is never reached, so no alarm is set and
            // polling stops until something starts the service again.
            if (orders.size() > 0){
                for (Order order : orders) {
                    // True only if the order's state, assigned taxi or pickup time changed; a
                    // failed fetch counts as unchanged, so nothing is saved or announced.
                    boolean orderUpdated = updateOrder(order);
                    if (orderUpdated) {
                        logger.debug("Order with db id [" + order.getId() + "] has changed state.");
                        // Check if it was rejected. Handle that separately so the user can try looking for a different taxi company.
                        if (order.getOrderState() == OrderState.REJECTED) {
                            // Rejected orders are removed and announced through orderRejected, and
                            // then also through orderUpdated below.
                            databaseAdapter.deleteOrder(order);
                            orderRejected(order);
                        } else {
                            // Reads as (inactive and trips not stored) or DELETED. For example, a
                            // finished order is deleted when trips are not stored and updated in
                            // place when they are; a DELETED order is always removed.
                            if (!order.isActive() && !settings.shouldStoreTrips() || order.getOrderState() == OrderState.DELETED) {
                                databaseAdapter.deleteOrder(order);
                            } else {
                                databaseAdapter.updateOrder(order);
                            }
                        }
                        orderUpdated(order);
                    }
                }
                // Called once per poll after all orders are handled, and before the finally block
                // closes the adapter it queries.
                rescheduleService();
            }
        } catch (SQLException e) {
            logger.error("Failed to open database. Unable to update order status. Will reschedule service and try again.");
            // If open failed, databaseAdapter is still null, which rescheduleService treats as a
            // reason to retry.
            rescheduleService();
        } finally {
            if (databaseAdapter != null){
                databaseAdapter.close();
            }
        }
    }

    /**
     * Schedules the next poll only when there is work to do and someone is listening.
     */
    protected void rescheduleService() {
        // Without an open database the active orders can't be counted, so the poll is tried again.
        if ((databaseAdapter == null || databaseAdapter.getActiveOrders().size() > 0) && !orderUpdateListenerSet.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), OrderUpdateBroadcastReceiver.class);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
            // receiver, so a new schedule supersedes the old one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME counts time since boot and does not wake the device; a due alarm
            // fires once the device is awake.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + UPDATE_INTERVAL, pendingIntent);
            logger.debug("Service has been rescheduled.");
        }
    }

    /**
     * Notifies listeners on the worker thread while holding the set's lock, so binder calls cannot
     * change the set mid-iteration; null entries are skipped.
     */
    protected void orderUpdated(Order order) {
        synchronized (orderUpdateListenerSet) {
            for (OrderUpdateListener orderUpdateListener : orderUpdateListenerSet) {
                if (orderUpdateListener != null) {
                    orderUpdateListener.orderUpdated(order);
                }
            }
        }
    }

    protected void orderRejected(Order order) {
        synchronized (orderUpdateListenerSet) {
            for (OrderUpdateListener orderUpdateListener : orderUpdateListenerSet) {
                if (orderUpdateListener != null) {
                    orderUpdateListener.orderRejected(order);
                }
            }
        }
    }

    /**
     * Saves the state, taxi and pickup time, lets DataManager refresh the order, then compares the
     * three values again; any difference means the order changed.
     */
    protected boolean updateOrder(Order order) {
        boolean updated = true;
        OrderState oldOrderState = order.getOrderState();
        Taxi oldTaxi = order.getAssignedTaxi();
        long oldPickupTime = order.getPickupTime();
        try {
            DataManager.getInstance(getApplicationContext().getString(R.string.taxi_central_id)).updateOrder(
                    order, taxiSettings.shouldSendEmailReceipt(), taxiSettings.getEmail());
            if (oldOrderState.equals(order.getOrderState()) && isTheSameTaxi(oldTaxi, order.getAssignedTaxi()) && oldPickupTime == order.getPickupTime()) {
                updated = false;
            }
        } catch (DataException e) {
            logger.error("Got DataException while trying to get updated order status.");
            logger.debug("Order: [" + order + "]");
            updated = false;
        }
        return updated;
    }

    /**
     * Taxis are compared only by name: two nulls match, one null does not, and two taxis with
     * equal names (or both without a name) count as the same.
     */
    protected boolean isTheSameTaxi(Taxi taxi1, Taxi taxi2) {
        boolean result;
        if (taxi1 == null && taxi2 == null) {
            result = true;
        } else if (taxi1 == null || taxi2 == null) {
            result = false;
        } else {
            String taxi1Name = taxi1.getName();
            String taxi2Name = taxi2.getName();

            if (taxi1Name == null) {
                result = taxi2Name == null;
            } else {
                result = taxi1Name.equals(taxi2Name);
            }
        }
        return result;
    }

    /**
     * Both callbacks are invoked on the service's worker thread, not the main thread.
     */
    public interface OrderUpdateListener {

        public void orderUpdated(Order order);

        public void orderRejected(Order order);
    }

    public class OrderUpdateServiceBinder extends Binder {

        public void addListener(OrderUpdateListener orderUpdateListener) {
            // Because this is a set, adding the same listener twice keeps one entry. The set's
            // lock keeps changes out of a notification running on the worker thread.
            synchronized (orderUpdateListenerSet) {
                orderUpdateListenerSet.add(orderUpdateListener);
            }
        }

        public void removeListener(OrderUpdateListener orderUpdateListener) {
            synchronized (orderUpdateListenerSet) {
                orderUpdateListenerSet.remove(orderUpdateListener);
            }
        }
    }
}
