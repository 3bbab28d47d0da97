/*
 * Stores favourite addresses and taxi orders in a local SQLite database and turns rows back into
 * model objects. open() must be called first: it builds the nested open helper, which creates or
 * upgrades the schema, and keeps one writable database that every query, insert, update and delete
 * in this class uses until close() releases it. Writes go through the getContentValues overloads,
 * which map model fields to named columns. Reads ask for every column and the cursor readers fetch
 * values by position, so the column order set in onCreate and extended by the upgrade must match
 * the order those readers expect. Orders are split into active and completed by their state code.
 */
package com.drararix.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.AddressType;
import com.drararix.taxi.model.FavouriteAddress;
import com.drararix.taxi.model.FlightInfo;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;
import com.drararix.taxi.model.Taxi;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for database operations on taxi objects.
 */
public class DatabaseAdapter {

    /**
     * Used only by onUpgrade, to record which schema versions a database moves between.
     */
    private static final Logger logger = Logger.getLogger(DatabaseAdapter.class.getName(), Constants.LOG_LEVEL);

    /**
     * State codes that mark an order as finished, in the order COMPLETED then DELETED.
     * getActiveOrders and getCompletedOrders bind both values to their two placeholders, so the
     * array must keep exactly two entries.
     */
    protected static final String[] COMPLETED_ORDERS = {Integer.toString(OrderState.COMPLETED.getCode()), Integer.toString(OrderState.DELETED.getCode())};

    protected static DatabaseAdapter databaseAdapter;

    /**
     * Created in open() and closed in close(); it stays null until open() runs.
     */
    protected TaxiOpenHelper taxiOpenHelper;

    protected Context context;

    /**
     * The one connection all reads and writes in this class go through; it is null before open(),
     * so any query made earlier throws a NullPointerException.
     */
    protected SQLiteDatabase writableDatabase;

    public DatabaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Building the helper and asking for a writable database is the point where the database file
     * is created or upgraded, so schema problems surface here as SQLException. Each call makes a
     * new helper and replaces the previous one without closing it.
     */
    public DatabaseAdapter open() throws SQLException {
        taxiOpenHelper = new TaxiOpenHelper(context);
        writableDatabase = taxiOpenHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database it handed out, so writableDatabase must not be
     * used again until open() runs once more.
     */
    public void close() {
        taxiOpenHelper.close();
    }

    /**
     * Returns stored favourite addresses.
     */
    public List<FavouriteAddress> getFavouriteAddresses() {
        // Passing a null column list returns every column in table order, which is what
        // getFavouriteAddressFromCursor reads by position. Rows come back sorted by id.
        return getFavouriteAddressesFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS, null, null, null, null, null,
                TaxiOpenHelper.COLUMN_ID));
    }

    /**
     * Returns the favourite address with the provided id.
     */
    public FavouriteAddress getFavouriteAddress(Integer id) {
        // The id is turned into a string for the placeholder, so a null id throws before any query
        // runs. With no matching row the empty list gives null.
        List<FavouriteAddress> addressList = getFavouriteAddressesFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS, null,
                TaxiOpenHelper.COLUMN_ID + "=?", new String[]{id.toString()}, null, null, null));
        return addressList.size() > 0 ? addressList.get(0) : null;
    }

    /**
     * Returns a favourite address matching the provided address.
     */
    public FavouriteAddress getFavouriteAddress(Address address) {
        // The URI is tried first because it identifies the address directly. The field match only
        // applies when no row has that URI, or the address has none.
        if (address != null) {

            // - first try to find by URI
            List<FavouriteAddress> addressList = address.getUri() == null ? new ArrayList<FavouriteAddress>() :
                    getFavouriteAddressesFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS,
                    null, TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_URI + "=?", new String[]{address.getUri()}, null, null, null));
            if (addressList.size() > 0) {
                return addressList.get(0);
            }

            // - next try to find by address fields
            List<String> argList = new ArrayList<String>();
            // Builds one equality test per field. For example, street "Main", number null, postal
            // code "0150" and municipality "0301" give "street=? AND street_no IS NULL AND
            // postal_code=? AND municipality_code=?" with the arguments ["Main", "0150", "0301"].
            // Postal place, name and type are not compared.
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_STREET);
            addArgument(address.getStreet(), selectionBuilder, argList);
            selectionBuilder.append(" AND ");
            selectionBuilder.append(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_STREET_NO);
            addArgument(address.getStreetNo(), selectionBuilder, argList);
            selectionBuilder.append(" AND ");
            selectionBuilder.append(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_POSTAL_CODE);
            addArgument(address.getPostalCode(), selectionBuilder, argList);
            selectionBuilder.append(" AND ");
            selectionBuilder.append(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_MUNICIPALITY_CODE);
            addArgument(address.getMunicipalityCode(), selectionBuilder, argList);

            // - try to find address
            addressList = getFavouriteAddressesFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS,
                    null, selectionBuilder.toString(), argList.toArray(new String[0]), null, null, null));
            // If several stored rows share these fields, the first one the query returns is used.
            // The query has no ordering, so which row that is is not fixed.
            if (addressList.size() > 0) {
                return addressList.get(0);
            }
        }
        return null;
    }

    /**
     * Helper method for adding equals arguments, taking null values into
     * account. If argument value is null an IS NULL condition is appended
     * and no argument is added.
     */
    protected void addArgument(String value, StringBuilder buffer, List<String> args) {
        // SQL equality never matches NULL, so a null field must become IS NULL. Otherwise an
        // address with a missing street number could never match its stored row. Because no
        // argument is added for a null, the placeholders and the argument list stay the same
        // length.
        if (value != null) {
            buffer.append("=?");
            args.add(value);
        } else {
            buffer.append(" IS NULL");
        }
    }

    /**
     * Adds a favourite address.
     */
    public FavouriteAddress addFavouriteAddress(FavouriteAddress address) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row can't be written, so
        // on failure the address gets id -1. The long row id is cast to int, which only holds
        // while ids stay within int range.
        long id = writableDatabase.insert(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS, null, getContentValues(address, false));
        address.setId((int) id);
        return address;
    }

    /**
     * Updates a favourite address.
     */
    public void updateFavouriteAddress(FavouriteAddress address) {
        // The values include the id itself, rewriting the key to the same value. A null id throws
        // before the update, and an id with no row changes nothing without any error.
        writableDatabase.update(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS,
                getContentValues(address, true), TaxiOpenHelper.COLUMN_ID + "=?", new String[]{address.getId().toString()});
    }

    /**
     * Removes a favourite address.
     */
    public void deleteFavouriteAddress(FavouriteAddress address) {
        // Matches only by id. The other fields of the passed address are ignored, and an id with
        // no row deletes nothing.
        writableDatabase.delete(TaxiOpenHelper.TABLE_FAVOURITE_ADDRESS, TaxiOpenHelper.COLUMN_ID + "=?", new String[]{
                address.getId().toString()});
    }

    /**
     * Returns all stored orders.
     */
    public List<Order> getOrders() {
        // Returns active and completed orders together, sorted by id.
        return getOrdersFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_ORDER, null, null, null, null, null, TaxiOpenHelper.COLUMN_ID));
    }

    /**
     * Returns an order with the provided id.
     */
    public Order getOrder(Integer id) {
        List<Order> orderList = getOrdersFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_ORDER, null, TaxiOpenHelper.COLUMN_ID + "=?",
                new String[]{id.toString()}, null, null, null));
        return orderList.size() > 0 ? orderList.get(0) : null;
    }

    /**
     * Returns all active orders.
     */
    public List<Order> getActiveOrders() {
        // Rows whose state column is NULL are in neither list. In SQL, NULL != x is not true, so
        // this query skips them, and the equality test in getCompletedOrders skips them too.
        // getContentValues writes NULL when an order has no state.
        return getOrdersFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_ORDER, null, TaxiOpenHelper.COLUMN_ORDER_STATE + "!=?"
                        + " AND " + TaxiOpenHelper.COLUMN_ORDER_STATE + "!=?", COMPLETED_ORDERS,
                null, null, TaxiOpenHelper.COLUMN_ID));
    }

    /**
     * Returns all completed orders.
     */
    public List<Order> getCompletedOrders() {
        // Uses the same two codes as the active query, combined with OR, so together the two
        // queries cover every order whose state is set.
        return getOrdersFromCursor(writableDatabase.query(TaxiOpenHelper.TABLE_ORDER, null, TaxiOpenHelper.COLUMN_ORDER_STATE + "=?"
                + " OR " + TaxiOpenHelper.COLUMN_ORDER_STATE + "=?", COMPLETED_ORDERS,
                null, null, TaxiOpenHelper.COLUMN_ID));
    }

    /**
     * Adds an order.
     */
    public Order addOrder(Order order) {
        // Unlike addFavouriteAddress, a failed insert throws SQLException here, so the order never
        // gets an invalid id. The id is cast to int in the same way.
        long id = writableDatabase.insertOrThrow(TaxiOpenHelper.TABLE_ORDER, null, getContentValues(order, false));
        order.setId((int) id);
        return order;
    }

    /**
     * Updates an order.
     */
    public void updateOrder(Order order) {
        // Columns left out by getContentValues, such as the address when it is null or the flight
        // fields when there is no flight info, keep their stored values. Columns given as null are
        // cleared.
        writableDatabase.update(TaxiOpenHelper.TABLE_ORDER, getContentValues(order, true),
                TaxiOpenHelper.COLUMN_ID + "=?", new String[]{order.getId().toString()});
    }

    /**
     * Removes an order.
     */
    public void deleteOrder(Order order) {
        // Only the id of the order is used. A null id throws when deleteOrder(Integer) turns it
        // into a string.
        deleteOrder(order.getId());
    }

    /**
     * Removes the order with the provided id.
     */
    public void deleteOrder(Integer orderId) {
        // An id with no matching row deletes nothing without any error.
        writableDatabase.delete(TaxiOpenHelper.TABLE_ORDER, TaxiOpenHelper.COLUMN_ID + "=?", new String[]{orderId.toString()});
    }

    /**
     * Creates a list of favourite addresses from a cursor.
     */
    protected List<FavouriteAddress> getFavouriteAddressesFromCursor(Cursor cursor) {
        List<FavouriteAddress> addressList = new ArrayList<FavouriteAddress>();
        // moveToNext starts before the first row, so an empty result leaves the loop at once and
        // returns an empty list.
        while (cursor.moveToNext()) {
            addressList.add(getFavouriteAddressFromCursor(cursor));
        }
        // The cursor is closed here, so callers must pass a fresh cursor and must not use it
        // afterwards.
        cursor.close();
        return addressList;
    }

    /**
     * Creates an address from the provided cursor.
     */
    protected FavouriteAddress getFavouriteAddressFromCursor(Cursor cursor) {
        // Reads by position in the order of the onCreate columns: id, name, street, number, postal
        // code, postal place, municipality code, alternative name, type, URI, latitude, longitude.
        // Adding or reordering columns without changing this method moves every later value.
        int index = 0;
        FavouriteAddress address = new FavouriteAddress();
        address.setId(cursor.getInt(index++));
        address.setName(cursor.getString(index++));
        address.setStreet(cursor.getString(index++));
        address.setStreetNo(cursor.getString(index++));
        address.setPostalCode(cursor.getString(index++));
        address.setPostalPlace(cursor.getString(index++));
        address.setMunicipalityCode(cursor.getString(index++));
        address.setAlternativeName(cursor.getString(index++));
        address.setAddressType(AddressType.get(cursor.getInt(index++)));
        address.setUri(cursor.getString(index++));
        // Latitude and longitude are read as text and parsed, so both columns must hold a number.
        // A NULL value makes parseDouble throw.
        address.setLatitude(Double.parseDouble(cursor.getString(index++)));
        address.setLongitude(Double.parseDouble(cursor.getString(index++)));
        return address;
    }

    /**
     * Creates content values from favourite address.
     */
    protected ContentValues getContentValues(FavouriteAddress address, boolean updateId) {
        ContentValues values = new ContentValues();
        // Inserts leave the id out so that AUTOINCREMENT assigns one. Updates put the existing id
        // back in.
        if (updateId) {
            values.put(TaxiOpenHelper.COLUMN_ID, address.getId());
        }
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_NAME, address.getName());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_STREET, address.getStreet());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_STREET_NO, address.getStreetNo());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_POSTAL_CODE, address.getPostalCode());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_POSTAL_PLACE, address.getPostalPlace());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_MUNICIPALITY_CODE, address.getMunicipalityCode());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_ALTERNATIVE_NAME, address.getAlternativeName());
        // The address type must be set, because its code is read without a null check.
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_TYPE, address.getAddressType().getCode());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_URI, address.getUri());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_LATITUDE, address.getLatitude());
        values.put(TaxiOpenHelper.COLUMN_FAVOURITE_ADDRESS_LONGITUDE, address.getLongitude());
        return values;
    }

    /**
     * Creates a list of orders from a cursor.
     */
    protected List<Order> getOrdersFromCursor(Cursor cursor) {
        // Works like getFavouriteAddressesFromCursor: returns an empty list for no rows and closes
        // the cursor when done.
        List<Order> orders = new ArrayList<Order>();
        while (cursor.moveToNext()) {
            orders.add(getOrderFromCursor(cursor));
        }
        cursor.close();
        return orders;
    }

    /**
     * Creates an order from a cursor.
     */
    protected Order getOrderFromCursor(Cursor cursor) {
        // Reads by position in the order of the order table's columns. The five flight and name
        // columns come last both in onCreate and after addFlightInfo, so old and new databases
        // line up with these indices.
        int index = 0;
        Order order = new Order();
        order.setId(cursor.getInt(index++));
        order.setPickupTime(cursor.getLong(index++));
        Address address = new Address();
        address.setStreet(cursor.getString(index++));
        address.setStreetNo(cursor.getString(index++));
        address.setPostalCode(cursor.getString(index++));
        address.setPostalPlace(cursor.getString(index++));
        address.setMunicipalityCode(cursor.getString(index++));
        address.setAlternativeName(cursor.getString(index++));
        address.setAddressType(AddressType.get(cursor.getInt(index++)));
        address.setUri(cursor.getString(index++));
        // Unlike the favourite address reader, the coordinates are read straight as doubles rather
        // than parsed from text.
        address.setLatitude(cursor.getDouble(index++));
        address.setLongitude(cursor.getDouble(index++));
        order.setAddress(address);
        order.setOrderState(OrderState.get(cursor.getInt(index++)));
        order.setUri(cursor.getString(index++));
        // A taxi is rebuilt only when its name is stored, so a saved taxi with a null name comes
        // back as no taxi, and its URI is skipped.
        String taxiName = cursor.getString(index++);
        if (taxiName != null) {
            Taxi taxi = new Taxi();
            taxi.setName(taxiName);
            taxi.setUri(cursor.getString(index++));
            order.setAssignedTaxi(taxi);
        } else {
            // skip the taxi URI column
            index++;
        }
        // The index has moved past both taxi columns on either branch, so the start time is read
        // from the same column whether or not a taxi was assigned.
        order.setStartTime(cursor.getLong(index++));
        order.setEndTime(cursor.getLong(index++));
        order.setDistance(cursor.getDouble(index++));
        order.setFare(cursor.getDouble(index++));

        FlightInfo flightInfo = new FlightInfo();
        // The flags are stored as integers, and any positive value counts as true.
        flightInfo.setHasLuggage(cursor.getInt(index++) > 0);
        flightInfo.setArrival(cursor.getInt(index++) > 0);
        flightInfo.setFlightId(cursor.getString(index++));
        order.setName(cursor.getString(index++));
        order.setReferenceNumber(cursor.getString(index++));
        // A FlightInfo is attached to every order read back, even one saved without flight info.
        order.setFlight(flightInfo);
        return order;
    }

    /**
     * Creates content values from an order.
     */
    protected ContentValues getContentValues(Order order, boolean updateId) {
        ContentValues values = new ContentValues();
        if (updateId) {
            values.put(TaxiOpenHelper.COLUMN_ID, order.getId());
        }
        values.put(TaxiOpenHelper.COLUMN_ORDER_PICKUP_TIME, order.getPickupTime());
        Address address = order.getAddress();
        // With no address the address columns are left out. An insert then leaves them NULL and an
        // update keeps the stored address. When an address is present, its type must be set.
        if (address != null) {
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_STREET, address.getStreet());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_STREET_NO, address.getStreetNo());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_POSTAL_CODE, address.getPostalCode());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_POSTAL_PLACE, address.getPostalPlace());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_MUNICIPALITY_CODE, address.getMunicipalityCode());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_ALTERNATIVE_NAME, address.getAlternativeName());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_TYPE, address.getAddressType().getCode());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_URI, address.getUri());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_LATITUDE, address.getLatitude());
            values.put(TaxiOpenHelper.COLUMN_ORDER_ADDRESS_LONGITUDE, address.getLongitude());
        }
        // A missing state is written as NULL. On update this clears the stored state, which
        // removes the order from both the active and the completed lists.
        values.put(TaxiOpenHelper.COLUMN_ORDER_STATE, order.getOrderState() != null ?
                order.getOrderState().getCode() : null);
        values.put(TaxiOpenHelper.COLUMN_ORDER_URI, order.getUri());
        // Unlike the address, a missing taxi still writes both columns as null, so updating an
        // order without a taxi clears the one stored before.
        String taxiName = null;
        String taxiUri = null;
        Taxi taxi = order.getAssignedTaxi();
        if (taxi != null) {
            taxiName = taxi.getName();
            taxiUri = taxi.getUri();
        }
        values.put(TaxiOpenHelper.COLUMN_ORDER_TAXI_NAME, taxiName);
        values.put(TaxiOpenHelper.COLUMN_ORDER_TAXI_URI, taxiUri);
        values.put(TaxiOpenHelper.COLUMN_ORDER_START_TIME, order.getStartTime());
        values.put(TaxiOpenHelper.COLUMN_ORDER_END_TIME, order.getEndTime());
        values.put(TaxiOpenHelper.COLUMN_ORDER_DISTANCE, order.getDistance());
        values.put(TaxiOpenHelper.COLUMN_ORDER_FARE, order.getFare());
        // The flight columns are written only when flight info is present. Without it they stay
        // NULL on insert, and on update they keep their stored values.
        if (order.getFlight() != null) {
            values.put(TaxiOpenHelper.COLUMN_ORDER_FLIGHT_HAS_LUGGAGE, order.getFlight().hasLuggage());
            values.put(TaxiOpenHelper.COLUMN_ORDER_FLIGHT_IS_ARRIVAL, order.getFlight().isArrival());
            values.put(TaxiOpenHelper.COLUMN_ORDER_FLIGHT_ID, order.getFlight().getFlightId());
        }
        values.put(TaxiOpenHelper.COLUMN_ORDER_NAME, order.getName());
        values.put(TaxiOpenHelper.COLUMN_ORDER_REFERENCE_ID, order.getReferenceNumber());
        return values;
    }


    /**
     * Helper class for database creation and upgrades.
     */
    protected class TaxiOpenHelper extends SQLiteOpenHelper {

        /**
         * Name of the database file that SQLiteOpenHelper opens or creates.
         */
        public static final String DATABASE_NAME = "taxi";

        /**
         * Current schema version. When a stored database has a lower version, SQLiteOpenHelper
         * calls onUpgrade; a new database gets the full schema from onCreate instead.
         */
        protected static final int DATABASE_VERSION = 19;

        /**
         * Shared key column of both tables, written by AUTOINCREMENT and used in every lookup by
         * id.
         */
        public static final String COLUMN_ID = "_id";


        /**
         * Favourite address table.
         */
        public static final String TABLE_FAVOURITE_ADDRESS = "favourite_address";

        public static final String COLUMN_FAVOURITE_ADDRESS_NAME = "name";

        public static final String COLUMN_FAVOURITE_ADDRESS_STREET = "street";

        public static final String COLUMN_FAVOURITE_ADDRESS_STREET_NO = "street_no";

        public static final String COLUMN_FAVOURITE_ADDRESS_POSTAL_CODE = "postal_code";

        public static final String COLUMN_FAVOURITE_ADDRESS_POSTAL_PLACE = "postal_place";

        public static final String COLUMN_FAVOURITE_ADDRESS_MUNICIPALITY_CODE = "municipality_code";

        public static final String COLUMN_FAVOURITE_ADDRESS_ALTERNATIVE_NAME = "alternative_name";

        public static final String COLUMN_FAVOURITE_ADDRESS_TYPE = "type";

        public static final String COLUMN_FAVOURITE_ADDRESS_URI = "uri";

        public static final String COLUMN_FAVOURITE_ADDRESS_LATITUDE = "latitude";

        public static final String COLUMN_FAVOURITE_ADDRESS_LONGITUDE = "longitude";


        /**
         * Order table.
         */
        public static final String TABLE_ORDER = "taxi_order";

        public static final String COLUMN_ORDER_PICKUP_TIME = "pickup_time";

        public static final String COLUMN_ORDER_ADDRESS_STREET = "address_street";

        public static final String COLUMN_ORDER_ADDRESS_STREET_NO = "address_street_no";

        public static final String COLUMN_ORDER_ADDRESS_POSTAL_CODE = "address_postal_code";

        public static final String COLUMN_ORDER_ADDRESS_POSTAL_PLACE = "address_postal_place";

        public static final String COLUMN_ORDER_ADDRESS_MUNICIPALITY_CODE = "address_municipality_code";

        public static final String COLUMN_ORDER_ADDRESS_ALTERNATIVE_NAME = "address_alternative_name";

        public static final String COLUMN_ORDER_ADDRESS_TYPE = "address_type";

        public static final String COLUMN_ORDER_ADDRESS_URI = "address_uri";

        public static final String COLUMN_ORDER_ADDRESS_LATITUDE = "address_latitude";

        public static final String COLUMN_ORDER_ADDRESS_LONGITUDE = "address_longitude";

        public static final String COLUMN_ORDER_STATE = "state";

        public static final String COLUMN_ORDER_URI = "uri";

        public static final String COLUMN_ORDER_TAXI_NAME = "taxi_name";

        public static final String COLUMN_ORDER_TAXI_URI = "taxi_uri";

        public static final String COLUMN_ORDER_START_TIME = "start_time";

        public static final String COLUMN_ORDER_END_TIME = "end_time";

        public static final String COLUMN_ORDER_DISTANCE = "distance";

        public static final String COLUMN_ORDER_FARE = "fare";

        public static final String COLUMN_ORDER_FLIGHT_HAS_LUGGAGE = "COLUMN_ORDER_FLIGHT_HAS_LUGGAGE";

        public static final String COLUMN_ORDER_FLIGHT_IS_ARRIVAL = "COLUMN_ORDER_FLIGHT_IS_ARRIVAL";

        public static final String COLUMN_ORDER_FLIGHT_ID = "COLUMN_ORDER_FLIGHT_ID";

        public static final String COLUMN_ORDER_NAME = "COLUMN_ORDER_NAME";

        public static final String COLUMN_ORDER_REFERENCE_ID = "COLUMN_ORDER_REFERENCE_ID";


        /**
         * The null cursor factory makes queries return standard cursors.
         */
        public TaxiOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the full current schema, flight columns included, so a new database never
            // goes through onUpgrade. The order of columns here fixes the indices that
            // getOrderFromCursor reads.
            db.execSQL("CREATE TABLE " + TABLE_ORDER + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_ORDER_PICKUP_TIME + " STRING," + COLUMN_ORDER_ADDRESS_STREET + " STRING,"
                    + COLUMN_ORDER_ADDRESS_STREET_NO + " STRING,"
                    + COLUMN_ORDER_ADDRESS_POSTAL_CODE + " STRING,"
                    + COLUMN_ORDER_ADDRESS_POSTAL_PLACE + " STRING,"
                    + COLUMN_ORDER_ADDRESS_MUNICIPALITY_CODE + " STRING,"
                    + COLUMN_ORDER_ADDRESS_ALTERNATIVE_NAME + " STRING,"
                    + COLUMN_ORDER_ADDRESS_TYPE + " INTEGER," + COLUMN_ORDER_ADDRESS_URI + " STRING,"
                    + COLUMN_ORDER_ADDRESS_LATITUDE + " STRING," + COLUMN_ORDER_ADDRESS_LONGITUDE + " STRING,"
                    + COLUMN_ORDER_STATE + " INTEGER,"
                    + COLUMN_ORDER_URI + " STRING,"
                    + COLUMN_ORDER_TAXI_NAME + " STRING," + COLUMN_ORDER_TAXI_URI + " STRING,"
                    + COLUMN_ORDER_START_TIME + " STRING," + COLUMN_ORDER_END_TIME + " STRING,"
                    + COLUMN_ORDER_DISTANCE + " STRING," + COLUMN_ORDER_FARE + " STRING,"
                    + COLUMN_ORDER_FLIGHT_HAS_LUGGAGE + " INTEGER,"
                    + COLUMN_ORDER_FLIGHT_IS_ARRIVAL + " INTEGER,"
                    + COLUMN_ORDER_FLIGHT_ID + " STRING,"
                    + COLUMN_ORDER_NAME + " STRING,"
                    + COLUMN_ORDER_REFERENCE_ID + " STRING"
                    + ");");

            // Column order here fixes the indices that getFavouriteAddressFromCursor reads.
            db.execSQL("CREATE TABLE " + TABLE_FAVOURITE_ADDRESS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_FAVOURITE_ADDRESS_NAME + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_STREET + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_STREET_NO + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_POSTAL_CODE + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_POSTAL_PLACE + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_MUNICIPALITY_CODE + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_ALTERNATIVE_NAME + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_TYPE + " INTEGER,"
                    + COLUMN_FAVOURITE_ADDRESS_URI + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_LATITUDE + " STRING,"
                    + COLUMN_FAVOURITE_ADDRESS_LONGITUDE + " STRING"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs only when the stored version is below DATABASE_VERSION, before open() gets its
            // writable database back.
            logger.info("Upgrading database [" + DATABASE_NAME + "] from version [" + oldVersion + "] to version ["
                    + newVersion + "].");
            // Adds the flight columns only when the upgrade crosses from 18 or lower to 19 or
            // higher. Upgrades between other versions change no schema.
            if (oldVersion <= 18 && newVersion >= 19) {
                addFlightInfo(db);
            }
        }

        /**
         * ALTER TABLE appends columns at the end, so adding them in the same order as onCreate
         * gives upgraded tables the same column positions as new ones. Existing orders get NULL in
         * each new column.
         */
        private void addFlightInfo(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + TABLE_ORDER + " ADD COLUMN " + COLUMN_ORDER_FLIGHT_HAS_LUGGAGE + " INTEGER;");
            db.execSQL("ALTER TABLE " + TABLE_ORDER + " ADD COLUMN " + COLUMN_ORDER_FLIGHT_IS_ARRIVAL + " INTEGER;");
            db.execSQL("ALTER TABLE " + TABLE_ORDER + " ADD COLUMN " + COLUMN_ORDER_FLIGHT_ID + " STRING;");
            db.execSQL("ALTER TABLE " + TABLE_ORDER + " ADD COLUMN " + COLUMN_ORDER_NAME + " STRING;");
            db.execSQL("ALTER TABLE " + TABLE_ORDER + " ADD COLUMN " + COLUMN_ORDER_REFERENCE_ID + " STRING;");
        }
    }
}
