/*
 * Holds app-wide compile-time settings and the keys the activities share. DEVEL_MODE selects both
 * the log level and the server URL, so one flag moves them together. The file also holds the
 * Intent extra keys, a separator for joining strings, and the request codes for
 * startActivityForResult. The private constructor keeps the class from being instantiated.
 */
package com.drararix.taxi;

import android.util.Log;

public final class Constants {

	protected static final int LOG_LEVEL_DEVEL = Log.DEBUG;
	protected static final int LOG_LEVEL_PROD = Log.INFO;

	protected static final String PACKAGE_PREFIX = "com.drararix.taxi.";
	public static final boolean DEVEL_MODE = false;
	/**
	 * With DEVEL_MODE false this resolves to Log.INFO, so loggers built with it drop debug calls
	 * such as those in EditNameActivity and FlightConfirmation.
	 */
	public static final int LOG_LEVEL = DEVEL_MODE ? LOG_LEVEL_DEVEL : LOG_LEVEL_PROD;

	protected static final String URL_DEVEL = "http://test-server.example";
	protected static final String URL_PROD = "http://server.example";

	/**
	 * Resolves to URL_PROD while DEVEL_MODE is false.
	 */
	public static final String URL_SERVER = DEVEL_MODE ? URL_DEVEL : URL_PROD;

	/**
	 * Extra keys carry PACKAGE_PREFIX, e.g. "com.drararix.taxi.latitude". BUNDLE_ORDER is the one key
	 * without it, and senders and readers must use the same constant.
	 */
	public static final String BUNDLE_ADDRESS_LATITUDE = PACKAGE_PREFIX+"latitude";
	public static final String BUNDLE_ADDRESS_LONGITUDE = PACKAGE_PREFIX+"longitude";
	public static final String BUNDLE_ADDRESS_STREET = PACKAGE_PREFIX+"street";
	public static final String BUNDLE_ADDRESS_STREET_NO = PACKAGE_PREFIX+"street_no";
	public static final String BUNDLE_ADDRESS_POSTAL_CODE = PACKAGE_PREFIX+"postal_code";
	public static final String BUNDLE_ADDRESS_POSTAL_PLACE = PACKAGE_PREFIX+"postal_place";
	public static final String BUNDLE_ADDRESS_ALTERNATIVE_NAME = PACKAGE_PREFIX+"alternative_name";
	public static final String BUNDLE_ADDRESS_MUNICIPALITY_CODE = PACKAGE_PREFIX+"municipality_code";
	public static final String BUNDLE_ADDRESS_URI = PACKAGE_PREFIX+"uri";
	public static final String BUNDLE_ADDRESS_TYPE = PACKAGE_PREFIX+"type";
	/**
	 * Boolean extra: when true, FavouriteListActivity hands the tapped favourite back to its
	 * caller instead of opening FavouriteSelectorActivity.
	 */
	public static final String BUNDLE_MODE_PICK = PACKAGE_PREFIX+"mode_pick";
	/**
	 * When true, FavouriteListActivity stays open after adding a favourite instead of finishing.
	 */
	public static final String BUNDLE_STARTED_FROM_ORDER_ACTIVITY = PACKAGE_PREFIX+"started_from_order_activity";
	/**
	 * Boolean extra read by OrderTaxiActivity; FavouriteSelectorActivity sets it true only for the
	 * pre-order button.
	 */
	public static final String BUNDLE_INCLUDE_PICKUP_TIME = PACKAGE_PREFIX+"include_pickup_time";
	public static final String BUNDLE_PICKUP_TIME = PACKAGE_PREFIX+"pickup_time";
	public static final String BUNDLE_ONLY_DATE = PACKAGE_PREFIX+"only_date";
	public static final String BUNDLE_FLIGHTINFO = PACKAGE_PREFIX+"flight_info";
	public static final String BUNDLE_TAXI_RANK_NAME = PACKAGE_PREFIX+"taxi_rank_name";
	public static final String BUNDLE_TAXI_RANK_LATITUDE= PACKAGE_PREFIX+"taxi_rank_latitude";
	public static final String BUNDLE_TAXI_RANK_LONGITUDE = PACKAGE_PREFIX+"taxi_rank_longitude";
	/**
	 * FlightConfirmation reads a serialized Order under this key with getSerializable.
	 */
	public static final String BUNDLE_ORDER = "BUNDLE_ORDER";
	public static final String BUNDLE_ORDER_ID = PACKAGE_PREFIX+"order_id";
	public static final String BUNDLE_FIRST_NAME = PACKAGE_PREFIX+"firstname";
	public static final String BUNDLE_LAST_NAME = PACKAGE_PREFIX+"lastname";
	/**
	 * Carries an int database id, read by FavouriteSelectorActivity with getIntExtra and a default
	 * of -1.
	 */
	public static final String BUNDLE_FAVOURITE_ID = PACKAGE_PREFIX+"favourite_id";

	/**
	 * Use when joining strings into one and splitting them again, as for an encoded address.
	 * Substring which wont occur in any string which is to be stored.
	 */
	public static final String BUNDE_SEPARATOR = "====////====";

	/**
	 * Callers match these in onActivityResult, so each must stay distinct; FavouriteListActivity
	 * acts only on REQUEST_CODE_PICK_ADDRESS.
	 */
	public static final int REQUEST_CODE_PICK_ADDRESS = 1;
	public static final int REQUEST_CODE_PICK_PICKUP_TIME = 4;
	public static final int REQUEST_CODE_PICK_FLIGHT = 5;
	public static final int REQUEST_CODE_EDIT_NAME = 6;
	public static final int REQUEST_FLIGHT_ORDER_BOOK = 7;

	private Constants() {}
}
