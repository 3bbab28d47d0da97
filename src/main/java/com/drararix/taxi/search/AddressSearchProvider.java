/*
 * Serves search suggestions that merge the recent queries kept by the base recent-suggestions
 * provider with addresses that DataManager finds for the typed text. query copies the recent rows
 * into a MatrixCursor, adds one row per found address and returns the merged cursor. If the input
 * is too short or the lookup fails, it returns the base cursor unchanged. getLineTwo builds each
 * address row's second line, and getEncodedAddress packs the address fields into the extra-data
 * column, using getString to turn null fields into empty strings.
 */
package com.drararix.taxi.search;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.util.List;

public class AddressSearchProvider extends SearchRecentSuggestionsProvider {
    /**
     * Queries mode plus two-line mode, so the stored recent entries carry a second text line
     * alongside the query.
     */
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
    public final static String AUTHORITY = "com.drararix.taxi.nedreromeriketaxi.search.AddressSearchProvider";

    private static final Logger logger = Logger.getLogger(AddressSearchProvider.class.getName(), Constants.LOG_LEVEL);

    /**
     * The recent-suggestions base class needs setupSuggestions called in the constructor, with the
     * authority the provider is declared under.
     */
    public AddressSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.debug("query(" + uri + ", " + projection + ", " + selection + ", " + selectionArgs + ", " + sortOrder + ")");
        // Rows of recent queries from the base provider; this may be null, which every later use
        // checks.
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (selectionArgs != null && selectionArgs.length > 0) {
            // The first selection argument holds the text the user has typed so far.
            String query = selectionArgs[0];
            if (query != null) {
                query = query.trim();
                // At least two characters must remain after trimming; for example " a " trims to
                // "a" (length 1), so only recent queries are returned.
                if (query.length() > 1) {
                    query = query.toLowerCase();
                    // Column order matters: each addRow below fills text1, text2, intent extra
                    // data, _id and query in exactly this order.
                    MatrixCursor suggestions = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_QUERY});
                    try {
                        // The fallback of 0 is never used, because the copy loop is skipped when
                        // there is no cursor.
                        final int text1Index = cursor != null ? cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1) : 0;
                        final int text2Index = cursor != null ? cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2) : 0;
                        final int idIndex = cursor != null ? cursor.getColumnIndex(BaseColumns._ID) : 0;
                        final int queryIndex = cursor != null ? cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY) : 0;

                        // Add existing cursor to the matrix.
                        if (cursor != null) {
                            // Rewinds to before the first row so that moveToNext visits every
                            // recent row, wherever the base cursor was left; recent rows get null
                            // extra data.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                suggestions.addRow(new Object[]{
                                        cursor.getString(text1Index), cursor.getString(text2Index),
                                        null, cursor.getString(idIndex), cursor.getString(queryIndex)
                                });
                            }
                        }

                        // The lowercased query is passed to the lookup; a lookup failure throws
                        // DataException and jumps to the catch, leaving cursor untouched.
                        List<Address> addresses = DataManager.getInstance(getContext().getString(R.string.taxi_central_id)).getAddresses(query);
                        for (Address address : addresses) {
                            // Address rows use the address's hashCode as _id and leave the query
                            // column null; the extra-data column carries the encoded address.
                            suggestions.addRow(new Object[]{
                                    address.getStreetAndNumber(), getLineTwo(address),
                                    getEncodedAddress(address), address.hashCode(), null
                            });
                        }
                        // On DataException these lines are skipped and only the recent-query cursor
                        // is returned. Else its rows are copied, so it is closed.
                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = suggestions;
                    } catch (DataException e) {
                        // Only the log line runs here; the method still returns the base cursor of
                        // recent queries.
                        logger.error("Got DataException while searching for address.", e);
                    }
                }
            }
        }
        return cursor;
    }


    /**
     * Builds "postal code, space, postal place", then appends " - " and the alternative name only
     * when it is non-null and non-empty, e.g. "0150 Town - Old Mill" or just "0150 Town".
     */
    protected String getLineTwo(Address address) {
        String lineTwo = address.getPostalCode() + " " + address.getPostalPlace();
        if (address.getAlternativeName() != null && !"".equals(address.getAlternativeName())) {
            lineTwo += " - " + address.getAlternativeName();
        }
        return lineTwo;
    }

    /**
     * Joins ten values with Constants.BUNDE_SEPARATOR in a fixed order: street, number, postal
     * code, place, municipality code, alternative name, address type code, URI, latitude,
     * longitude. Null text fields become empty so the field positions never shift, and whatever
     * splits this string must use the same order.
     */
    protected String getEncodedAddress(Address address) {
        String encodedAddress;
        encodedAddress = getString(address.getStreet()) + Constants.BUNDE_SEPARATOR + getString(address.getStreetNo()) + Constants.BUNDE_SEPARATOR +
                getString(address.getPostalCode()) + Constants.BUNDE_SEPARATOR + getString(address.getPostalPlace()) + Constants.BUNDE_SEPARATOR +
                getString(address.getMunicipalityCode()) + Constants.BUNDE_SEPARATOR +
                getString(address.getAlternativeName()) + Constants.BUNDE_SEPARATOR +
                address.getAddressType().getCode() + Constants.BUNDE_SEPARATOR +
                getString(address.getUri()) + Constants.BUNDE_SEPARATOR + address.getLatitude() + Constants.BUNDE_SEPARATOR + address.getLongitude();
        return encodedAddress;
    }

    /**
     * Maps null to the empty string and returns any other value as is.
     */
    protected String getString(String string) {
        String stringToReturn = string;
        if (string == null) {
            stringToReturn = "";
        }
        return stringToReturn;
    }
}
