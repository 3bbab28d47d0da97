package com.drararix.taxi.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifies the device: its ANDROID_ID, or its serial where it has none.
 */
public class Device {

	public static String getDevice(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : Build.SERIAL;
	}
}
