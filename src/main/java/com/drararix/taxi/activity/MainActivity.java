/*
 * Moves taxi addresses between screens and builds a tab-based home screen. The activity sets up
 * five tabs, and each tab hosts another activity through an Intent. Static helpers write an
 * Address's fields into Intent extras under Constants keys and read them back. They also rebuild
 * an Address from a ten-field string split on Constants.BUNDE_SEPARATOR and record a search query
 * in the recent-suggestions store named by the search_authority string. The extra keys and the
 * field order of the decoded string must match whatever code writes them.
 */
package com.drararix.taxi.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.widget.TabHost;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.AddressType;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.search.AddressSearchProvider;

public class MainActivity extends TabActivity {

  private static final Logger logger =
      Logger.getLogger(MainActivity.class.getName(), Constants.LOG_LEVEL);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout is set before setUpTabs so that getTabHost returns the TabHost the layout
    // declares.
    setContentView(R.layout.activity_main);

    setUpTabs();
    // Runs after the tabs exist; its body here is empty, so only an overriding subclass adds data.
    addDefaultData();
  }

  protected void setUpTabs() {
    TabHost tabHost = getTabHost();
    Resources resources = getResources();

    // Tabs appear in the order they are added, and the first one, tagged "frontpage", is the one
    // shown at start.
    tabHost.addTab(tabHost.newTabSpec("frontpage")
        .setIndicator(getString(R.string.frontpage),
            resources.getDrawable(R.drawable.selector_ic_tab_home))
        .setContent(
            new Intent(getApplicationContext(), FrontpageActivity.class)));

    tabHost.addTab(tabHost.newTabSpec("orders")
        .setIndicator(getString(R.string.orders),
            resources.getDrawable(R.drawable.selector_ic_tab_orders))
        .setContent(
            new Intent(getApplicationContext(), OrdersActivity.class)));

    tabHost.addTab(tabHost.newTabSpec("ranks")
        .setIndicator(getString(R.string.ranks),
            resources.getDrawable(R.drawable.selector_ic_tab_map))
        .setContent(
            new Intent(getApplicationContext(), TaxiRanksMapActivity.class)));

    tabHost.addTab(tabHost.newTabSpec("favourites")
        .setIndicator(getString(R.string.favourites),
            resources.getDrawable(R.drawable.selector_ic_tab_favourites))
        .setContent(
            new Intent(getApplicationContext(), FavouriteListActivity.class)));

    tabHost.addTab(tabHost.newTabSpec("settings")
        .setIndicator(getString(R.string.settings),
            resources.getDrawable(R.drawable.selector_ic_tab_settings))
        .setContent(
            new Intent(getApplicationContext(), SettingsActivity.class)));
  }

  protected void addDefaultData() {
  }

  /**
   * Writes every Address field into the given intent and returns that same intent, so calls can
   * chain. A null address type is stored as a null extra rather than as a code.
   */
  public static Intent populateIntent(Intent intent, Address address) {
    AddressType addressType = address.getAddressType();

    return intent
      .putExtra(Constants.BUNDLE_ADDRESS_STREET, address.getStreet())
      .putExtra(Constants.BUNDLE_ADDRESS_STREET_NO, address.getStreetNo())
      .putExtra(Constants.BUNDLE_ADDRESS_POSTAL_CODE, address.getPostalCode())
      .putExtra(Constants.BUNDLE_ADDRESS_POSTAL_PLACE, address.getPostalPlace())
      .putExtra(Constants.BUNDLE_ADDRESS_MUNICIPALITY_CODE,
          address.getMunicipalityCode())
      .putExtra(Constants.BUNDLE_ADDRESS_ALTERNATIVE_NAME,
          address.getAlternativeName())
      .putExtra(Constants.BUNDLE_ADDRESS_TYPE,
          addressType != null ? Integer.valueOf(addressType.getCode()) : null)
      .putExtra(Constants.BUNDLE_ADDRESS_URI, address.getUri())
      .putExtra(Constants.BUNDLE_ADDRESS_LATITUDE, address.getLatitude())
      .putExtra(Constants.BUNDLE_ADDRESS_LONGITUDE, address.getLongitude());
  }

  /**
   * Static and taking an Address, so it overloads rather than replaces the instance getIntent() of
   * Activity.
   */
  public static Intent getIntent(Address address) {
    return populateIntent(new Intent(), address);
  }

  /**
   * Reverses populateIntent using the same keys. Absent extras fall back to defaults: strings to
   * null, the type to AddressType.OTHER's code, and latitude and longitude to NaN, so a missing
   * coordinate shows up as NaN rather than zero.
   */
  public static Address getAddress(Intent intent) {
    Address result = new Address();

    result.setStreet(intent.getStringExtra(Constants.BUNDLE_ADDRESS_STREET));
    result.setStreetNo(intent.getStringExtra(Constants.BUNDLE_ADDRESS_STREET_NO));
    result.setPostalCode(intent.getStringExtra(Constants.BUNDLE_ADDRESS_POSTAL_CODE));
    result.setPostalPlace(
        intent.getStringExtra(Constants.BUNDLE_ADDRESS_POSTAL_PLACE));
    result.setMunicipalityCode(
        intent.getStringExtra(Constants.BUNDLE_ADDRESS_MUNICIPALITY_CODE));
    result.setAlternativeName(
        intent.getStringExtra(Constants.BUNDLE_ADDRESS_ALTERNATIVE_NAME));
    result.setAddressType(AddressType.get(
        intent.getIntExtra(Constants.BUNDLE_ADDRESS_TYPE,
        AddressType.OTHER.getCode())));
    result.setUri(intent.getStringExtra(Constants.BUNDLE_ADDRESS_URI));
    result.setLatitude(
        intent.getDoubleExtra(Constants.BUNDLE_ADDRESS_LATITUDE, Double.NaN));
    result.setLongitude(
        intent.getDoubleExtra(Constants.BUNDLE_ADDRESS_LONGITUDE, Double.NaN));

    return result;
  }

  public static Address getDecodedAddress(String addressString) {
    Address result = null;

    if (addressString != null) {
      // split takes a regex and drops trailing empty strings, so an address whose last fields are
      // empty yields fewer than ten parts and the method returns null. A field that itself
      // contains the separator yields more than ten parts and also returns null.
      String[] decodedString = addressString.split(Constants.BUNDE_SEPARATOR);

      if (decodedString.length == 10) {
        // Fields are read in a fixed order: street, number, postal code, place, municipality code,
        // alternative name, type, URI, latitude, longitude.
        int i = 0;
        result = new Address();
        result.setStreet(decodedString[i++]);
        result.setStreetNo(decodedString[i++]);
        result.setPostalCode(decodedString[i++]);
        result.setPostalPlace(decodedString[i++]);
        result.setMunicipalityCode(decodedString[i++]);
        result.setAlternativeName(decodedString[i++]);

        try {
          // i++ runs before parseInt, so the index still advances when parsing fails and the URI
          // is still read from slot 7. In that case the type is left unset.
          result.setAddressType(AddressType.get(
              Integer.parseInt(decodedString[i++])));
        } catch (NumberFormatException e) {
        }

        result.setUri(decodedString[i++]);

        try {
          // A non-numeric coordinate leaves that coordinate unset instead of failing the whole
          // decode.
          result.setLatitude(Double.parseDouble(decodedString[i++]));
        } catch (NumberFormatException e) {
        }

        try {
          result.setLongitude(Double.parseDouble(decodedString[i++]));
        } catch (NumberFormatException e) {
        }
      }
    }

    // Null when the input is null or does not split into exactly ten parts.
    return result;
  }

  public static void saveQuery(Context context, String query) {
    // The authority and mode must match how the suggestions provider is registered, or the saved
    // queries will not be found.
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
        context.getString(R.string.search_authority),
        AddressSearchProvider.MODE);
    // The null second argument stores the query without a second display line.
    suggestions.saveRecentQuery(query, null);
  }
}
