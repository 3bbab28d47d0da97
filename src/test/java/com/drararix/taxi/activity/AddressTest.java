/*
 * Exercises the favourite-address and search-suggestion flows under Robolectric, starting each
 * test from the main screen that setUp gets through Host.main(). The first test turns a search
 * into a favourite, renames it, orders from it and deletes it through the context menu. The second
 * makes the database unopenable and checks the error toasts. The last two check the columns of the
 * suggestion cursor and MainActivity.getDecodedAddress, which turns the separator-joined string
 * carried by a suggestion back into an Address.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.drararix.taxi.Constants;
import com.drararix.taxi.Host;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.AddressType;
import com.drararix.taxi.nedreromeriketaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourites, the search suggestions and the encoded address that they carry.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * Set again before every test, and passed to the Host and OrderTest helpers as the screen they
     * start from.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Host.main();
    }

    @Test
    public void aFavouriteIsAddedThroughSearchRenamedOrderedFromAndDeleted() throws Exception {
        // The tab's list is fetched first so that the same list instance can be checked after the
        // search screen hands back its pick.
        FavouriteListActivity favourites = Host.tab(main, "favourites");
        // A query typed in the search box that the tab's menu opens starts the list screen anew.
        FavouriteListActivity searching = Host.launch(new Intent(main, FavouriteListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "torvet"));
        // The search intent makes the list screen open SearchActivity, whose adapter is set some
        // time later, hence the wait before the first match is clicked.
        SearchActivity search = Host.next();
        Host.waitFor(() -> search.getListAdapter() != null);
        search.getListView().performItemClick(null, 0, 0);
        // Handing SearchActivity's result to the searching instance must finish that instance and
        // leave exactly one entry in the tab's own list.
        Host.result(searching, search);
        assertTrue(searching.isFinishing());
        Host.backToMain();
        assertEquals(1, favourites.getListAdapter().getCount());

        // Clicking the only row opens the selector, whose name-or-street field shows the street
        // and number picked in the search.
        favourites.getListView().performItemClick(null, 0, 0);
        FavouriteSelectorActivity selector = Host.next();
        assertEquals("Torvet 5", ((TextView) selector.findViewById(R.id.textview_name_or_street)).getText().toString());
        selector.findViewById(R.id.button_enter_name).performClick();
        // The padded name "  Home " checks that the name is trimmed, because the header must read
        // "Home" afterwards.
        Dialog dialog = shadowOf(selector).getDialogById(FavouriteSelectorActivity.DIALOG_FAVOURITE_NAME);
        ((EditText) dialog.findViewById(R.id.edittext_favourite)).setText("  Home ");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("Home", ((TextView) selector.findViewById(R.id.textview_header)).getText());
        // Ordering from the favourite opens the order screen with the address button already
        // starting with the favourite's street and number.
        selector.findViewById(R.id.button_order_now).performClick();
        OrderTaxiActivity order = Host.next();
        assertTrue(((TextView) order.findViewById(R.id.button_enter_address)).getText().toString().startsWith("Torvet 5"));

        Host.backToMain();
        // Back on the tab, the row's text is now the given name and no longer the street.
        assertEquals("Home", favourites.getListAdapter().getItem(0).toString());
        // The context menu is built by hand and filled through onCreateContextMenu with position
        // 0, the only row, so the delete item acts on the renamed favourite.
        ContextMenuBuilder menu = new ContextMenuBuilder(favourites);
        favourites.onCreateContextMenu(menu, favourites.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        favourites.onContextItemSelected(menu.findItem(R.id.menu_item_delete));
        assertEquals(0, favourites.getListAdapter().getCount());
        // The database is checked as well as the adapter, so the delete must have reached storage.
        assertEquals(0, new DatabaseAdapter(main).open().getFavouriteAddresses().size());
    }

    @Test
    public void withTheDatabaseUnopenableTheFavouriteScreensSaySoAndCloseCleanly() throws Exception {
        // A folder is put at the database path before the favourites tab is fetched, so its load
        // fails.
        OrderTest.databaseCannotOpen(main);
        FavouriteListActivity favourites = Host.tab(main, "favourites");
        // The failed load shows a toast and still leaves an adapter, empty but not null, since
        // getCount is called on it.
        assertEquals(main.getString(R.string.failed_to_load_favourites), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favourites.getListAdapter().getCount());

        // The selector is started with favourite id 1 and destroyed at once; the test needs both
        // setup and destroy to pass without throwing while the load fails.
        Robolectric.buildActivity(FavouriteSelectorActivity.class, new Intent(main, FavouriteSelectorActivity.class)
                .putExtra(Constants.BUNDLE_FAVOURITE_ID, 1)).setup().destroy();
        assertEquals(main.getString(R.string.unable_to_load_favourite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestionsListRecentQueriesWithTheirQueryThenTheCentralsAddressesWithTheirEncodedAddress()
            throws Exception {
        // saveQuery records a recent query. The provider is polled until "storg" yields three
        // rows: the recent query first, then the central's matches.
        MainActivity.saveQuery(main, "Storgata 10");
        Host.waitFor(() -> OrderTest.suggestions(main, "storg").getCount() == 3);
        Cursor cursor = OrderTest.suggestions(main, "storg");
        // A recent-query row fills the query column and leaves the intent extra data null, while a
        // central row does the reverse; that is how the two kinds are told apart.
        int text = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int data = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        int query = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        cursor.moveToFirst();
        assertEquals("Storgata 10", cursor.getString(text));
        assertEquals("Storgata 10", cursor.getString(query));
        assertNull(cursor.getString(data));
        // The intent that the search box would send for the recent row is captured while the
        // cursor still sits on it, and it is replayed below.
        Intent recent = Host.picked(cursor);
        cursor.moveToNext();
        assertNull(cursor.getString(query));
        // The second row's extra data decodes into a full Address whose street and number equal
        // the row's shown text, with postal code, type, server uri and latitude filled in.
        Address address = MainActivity.getDecodedAddress(cursor.getString(data));
        assertEquals(cursor.getString(text), address.getStreetAndNumber());
        assertEquals("2000", address.getPostalCode());
        assertEquals(AddressType.VALID_ADDRESS, address.getAddressType());
        assertTrue(address.getUri().startsWith("http://server.example/"));
        assertEquals(59.956, address.getLatitude(), 0.001);

        // The picked recent query is searched anew, and SearchActivity lists the central's matches.
        OrderTaxiActivity order = OrderTest.orderScreen(main, R.id.button_order_now);
        // Delivering the captured recent-query intent as a new intent makes the order screen
        // search again and open SearchActivity, which must find one match containing "Storgata
        // 10".
        Host.newIntent(order, recent);
        SearchActivity search = Host.next();
        Host.waitFor(() -> search.getListAdapter() != null);
        assertEquals(1, search.getListAdapter().getCount());
        assertTrue(search.getListAdapter().getItem(0).toString().contains("Storgata 10"));
    }

    @Test
    public void anEncodedAddressDecodesOnlyWithAllTenFieldsAndKeepsThemAlignedPastABadType() {
        // Only two fields are present, so decoding gives null instead of a partial address; a null
        // string also gives null.
        assertNull(MainActivity.getDecodedAddress("Storgata====////====10"));
        assertNull(MainActivity.getDecodedAddress(null));
        // The separator joins ten fields, one of them empty and one an unrecognised "x".
        String s = "====////====";
        Address address = MainActivity.getDecodedAddress("Storgata" + s + "10" + s + "2000" + s + "Lillestrøm" + s + "3030"
                + s + "" + s + "x" + s + "uri" + s + "59.95" + s + "11.05");
        // "x" comes back as AddressType.OTHER, and the uri and longitude after it still land in
        // their own fields, so neither the empty field nor the bad value shifts the rest.
        assertEquals(AddressType.OTHER, address.getAddressType());
        assertEquals("uri", address.getUri());
        assertEquals(11.05, address.getLongitude(), 0);
    }
}
