/*
 * Starts OrderUpdateService on each broadcast it gets. OrderUpdateService.rescheduleService sets
 * the alarm that sends this broadcast, so the two together form the polling loop.
 */
package com.drararix.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drararix.taxi.service.OrderUpdateService;

/**
 * This receiver starts the OrderUpdateService.
 *
 */
public class OrderUpdateBroadcastReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, OrderUpdateService.class);
		context.startService(serviceIntent);
	}
}
