/*
 * Shows the stored taxi orders in two lists, active and completed, and rebuilds them whenever the
 * order update service reports a change. The database adapter is opened in onStart and closed in
 * onStop. The service is bound in onResume and unbound in onPause, and this activity registers as
 * its listener once the connection arrives. A long press on a completed order saves it in a shared
 * field, which the delete action of the context menu reads later. Tapping an order opens a flight
 * confirmation screen if it has a flight id, and the order detail screen otherwise.
 */
package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.service.OrderUpdateService;

import java.util.Date;
import java.util.List;

public class OrdersActivity extends Activity implements OrderUpdateService.OrderUpdateListener {
	
	// LOGGING
	private static final Logger logger = Logger.getLogger(OrdersActivity.class.getName(), Constants.LOG_LEVEL);
	
	// MEMBERS
	protected DatabaseAdapter databaseAdapter;
	/**
	 * A new connection is created on every onResume, and onPause unbinds that same instance, so
	 * the two calls must stay paired.
	 */
	protected ServiceConnection serviceConnection;
	/**
	 * Set only in onServiceConnected and never cleared, so it stays null until the first
	 * connection arrives.
	 */
	protected OrderUpdateService.OrderUpdateServiceBinder orderUpdateServiceBinder;
	/**
	 * Written by the long-click listener and read later by the delete menu item and its
	 * confirmation callback.
	 */
	protected Order currentLongClickedOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_orders);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// If open throws, databaseAdapter keeps its old value (null on first start), so updateUi
		// and deleteOrder quietly do nothing.
		try {
			databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
			updateUi();
		}
		catch (SQLException e) {
			logger.error("Got SQLException while trying to load orders.", e);
			Toast.makeText(getApplicationContext(), R.string.failed_to_load_orders, Toast.LENGTH_LONG).show();
		}
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    	// Create connection to order service:
    	serviceConnection = new OrderUpdateServiceConnection();
    	Intent intent = new Intent(getApplicationContext(), OrderUpdateService.class);
    	// Binding goes through the application context, so the unbind in onPause must use the same
    	// context. startService also starts the service, so it does not depend only on this
    	// binding.
    	getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	startService(intent);
    }
    
	@Override
	protected void onPause() {
		// The listener is removed before unbinding so the service no longer calls back into a
		// paused activity; if the service never connected there is nothing to remove.
		if(orderUpdateServiceBinder != null)
			orderUpdateServiceBinder.removeListener(this);
		getApplicationContext().unbindService(serviceConnection);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if(databaseAdapter != null)
			databaseAdapter.close();
		super.onStop();
	}

	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.menu_context_orders, menu);
	}
	
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        // Only the delete item is handled here and returns true; any other item returns false so
        // the platform's default handling goes on.
        switch(item.getItemId()) {
            case R.id.menu_item_delete:
            	int alertMessageId = R.string.do_you_want_to_delete_this_order;
            	// If order is flight order, use another text with additional info:
            	if(currentLongClickedOrder.getFlight() != null && 
            			currentLongClickedOrder.getFlight().getFlightId() != null &&
            			currentLongClickedOrder.getFlight().getFlightId().length() > 0) {
            		alertMessageId = R.string.remove_flightorder_description;
            	}
            	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            		.setTitle(R.string.delete_order)
                    .setMessage(alertMessageId)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, final int id) {
                        	   // The field is read when Yes is clicked, so this deletes whichever
                        	   // order was long-pressed most recently.
                        	   deleteOrder(currentLongClickedOrder.getId());
                        	   dialog.dismiss();
                           }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, final int id) {
                        	   dialog.cancel();
                           }
                    });
            	builder.show();
        	break;
        	// If not the cases above, return false:
            default:
            	result = false;
            break;
        }
        return result;
    }
	
	@Override
	public void orderUpdated(Order order) {
		// updateUi rebuilds views, so the work is posted to the UI thread whatever thread the
		// service calls from.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				updateUi();
			}
		});
	}
	
	@Override
	public void orderRejected(Order order) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Resources res = getResources();
				// The message is built by inserting the phone number string resource into the
				// rejection text.
				AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this)
					.setTitle(R.string.alert_order_rejected_title)
					.setCancelable(false)
					.setMessage(String.format(res.getString(R.string.alert_order_rejected_message), res.getString(R.string.phone_number)))
					.setNeutralButton(android.R.string.ok, null);
				builder.show();
			}
		});
	}
	
	//-----------------------------------------------------------------------
	// "VIEW HANDLERS":
	//-----------------------------------------------------------------------
	protected void updateUi() {
		// Null when no adapter has been opened yet, so nothing is refreshed until onStart
		// succeeds.
		if(databaseAdapter != null) {
			// Add entries to active orders layout:
			addOrders(getLayoutInflater(), (ViewGroup)findViewById(R.id.layout_active_orders), databaseAdapter.getActiveOrders());
			// Add entries to completed orders layout:
			addOrders(getLayoutInflater(), (ViewGroup)findViewById(R.id.layout_completed_orders), databaseAdapter.getCompletedOrders());			
		}
	}
	
	protected class OrderUpdateServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cache reference to service binder:
			orderUpdateServiceBinder = (OrderUpdateService.OrderUpdateServiceBinder)service;
			// Add this as order update listener (for automatic GUI update):
			orderUpdateServiceBinder.addListener(OrdersActivity.this);			
		}
		@Override
		public void onServiceDisconnected(ComponentName name) { }
	}
	
	protected void addOrders(final LayoutInflater layoutInflater, final ViewGroup ordersViewGroup, final List<Order> orders) {
		// An empty list hides the container and leaves its old rows in place, so they come back
		// into view on the next non-empty refresh before being replaced.
		if(orders.size() > 0) {			
			// remove old...
			int viewsWaiting = ordersViewGroup.getChildCount();
			// The first child is kept and every later one is removed before rows are added, so
			// repeated refreshes do not pile up rows; for example, 4 children become 1 after
			// removeViews(1, 3).
			if (ordersViewGroup.getChildCount() > 1) {
				ordersViewGroup.removeViews(1, viewsWaiting-1);
			}
			// ...add new:
			ordersViewGroup.setVisibility(View.VISIBLE);
			for(final Order order : orders) {
				final View listItemView = layoutInflater.inflate(R.layout.list_item_two_lines_order, null);
				// Pickup time is treated as seconds and multiplied by 1000 to get milliseconds for
				// Date, so 60 becomes 60000. A value of zero or less leaves the first line as
				// inflated.
				if(order.getPickupTime() > 0)
				{
					logger.debug((String) DateFormat.format(getString(R.string.format_long_date_and_time), new Date(order.getPickupTime() * 1000)));
					((TextView)listItemView.findViewById(R.id.textview_line1)).setText(DateFormat.format(getString(R.string.format_long_date_and_time), new Date(order.getPickupTime() * 1000)));
				}
				((TextView)listItemView.findViewById(R.id.textview_line2)).setText(order.getAddress().getStreetAndNumber());
				listItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A flight order is passed whole to FlightConfirmation, while any other
						// order passes only its id to OrderDetailActivity.
						final Intent intent = new Intent(getApplicationContext(), (order.getFlight()!= null && order.getFlight().getFlightId() !=null && order.getFlight().getFlightId().length() > 0 ? FlightConfirmation.class : OrderDetailActivity.class));
						if(order.getFlight() != null && order.getFlight().getFlightId() != null &&
								order.getFlight().getFlightId().length() > 0) {
							intent.putExtra(Constants.BUNDLE_ORDER, order);
						}
						else {
							intent.putExtra(Constants.BUNDLE_ORDER_ID, order.getId());
						}
						startActivity(intent);
					}
				});
				// Only orders that are not active get the long click and the context menu, so only
				// completed orders can be deleted.
				if(!order.isActive()) {
					listItemView.setOnLongClickListener(new View.OnLongClickListener() {						
						@Override
						public boolean onLongClick(View v) {
							// Temporarily save link to the current selected order:
							currentLongClickedOrder = order;
							// Show context menu:
							v.showContextMenu();
							return true;
						}
					});
					registerForContextMenu(listItemView);				
				}
				ordersViewGroup.addView(listItemView);
			}
		}
		else
			ordersViewGroup.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing if the adapter is not open. A failed delete shows the same toast as a failed
	 * load.
	 */
	private void deleteOrder(int orderId) {		
		if(databaseAdapter != null) {
			try {
				databaseAdapter.deleteOrder(orderId);
				updateUi();
			}
			catch (SQLException e) {
				logger.error("Got SQLException while trying to load orders.", e);
				Toast.makeText(getApplicationContext(), R.string.failed_to_load_orders, Toast.LENGTH_LONG).show();
			}
		}
	}
}
