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

public class MainActivity extends TabActivity {

  private static final Logger logger =
      Logger.getLogger(MainActivity.class.getName(), Constants.LOG_LEVEL);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before setUpTabs calls getTabHost, which looks up the TabHost in it.
    setContentView(R.layout.activity_main);

    setUpTabs();
    addDefaultData();
  }

  protected void setUpTabs() {
    TabHost tabHost = getTabHost();
    Resources resources = getResources();

    // Tabs appear in the order added; the first added is shown at start.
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

  public static Intent populateIntent(Intent intent, Address address) {
    AddressType addressType = address.getAddressType();

    // Keys must match those read in getAddress. The type goes in as an Integer so a missing type
    // stores a null extra instead of unboxing null.
    return intent
      .putExtra("com.drararix.taxi.street", address.getStreet())
      .putExtra("com.drararix.taxi.street_no", address.getStreetNo())
      .putExtra("com.drararix.taxi.postal_code", address.getPostalCode())
      .putExtra("com.drararix.taxi.postal_place", address.getPostalPlace())
      .putExtra("com.drararix.taxi.municipality_code",
          address.getMunicipalityCode())
      .putExtra("com.drararix.taxi.alternative_name",
          address.getAlternativeName())
      .putExtra("com.drararix.taxi.type",
          addressType != null ? Integer.valueOf(addressType.getCode()) : null)
      .putExtra("com.drararix.taxi.uri", address.getUri())
      .putExtra("com.drararix.taxi.latitude", address.getLatitude())
      .putExtra("com.drararix.taxi.longitude", address.getLongitude());
  }

  public static Intent getIntent(Address address) {
    return populateIntent(new Intent(), address);
  }

  public static Address getAddress(Intent intent) {
    Address result = new Address();

    result.setStreet(intent.getStringExtra("com.drararix.taxi.street"));
    result.setStreetNo(intent.getStringExtra("com.drararix.taxi.street_no"));
    result.setPostalCode(intent.getStringExtra("com.drararix.taxi.postal_code"));
    result.setPostalPlace(
        intent.getStringExtra("com.drararix.taxi.postal_place"));
    result.setMunicipalityCode(
        intent.getStringExtra("com.drararix.taxi.municipality_code"));
    result.setAlternativeName(
        intent.getStringExtra("com.drararix.taxi.alternative_name"));
    // A missing or null type extra falls back to OTHER.
    result.setAddressType(AddressType.get(
        intent.getIntExtra("com.drararix.taxi.type",
        AddressType.OTHER.getCode())));
    result.setUri(intent.getStringExtra("com.drararix.taxi.uri"));
    // Absent coordinates come back as NaN, not 0.
    result.setLatitude(
        intent.getDoubleExtra("com.drararix.taxi.latitude", Double.NaN));
    result.setLongitude(
        intent.getDoubleExtra("com.drararix.taxi.longitude", Double.NaN));

    return result;
  }

  public static Address getDecodedAddress(String addressString) {
    Address result = null;

    if (addressString != null) {
      // The separator is taken as a regex, and split drops trailing empty fields, so an address
      // whose last fields are empty gives fewer than 10 parts and the method returns null.
      String[] decodedString = addressString.split("====////====");

      // Exactly 10 fields in populateIntent's order; any other count, like null input, yields
      // null.
      if (decodedString.length == 10) {
        int i = 0;
        result = new Address();
        result.setStreet(decodedString[i++]);
        result.setStreetNo(decodedString[i++]);
        result.setPostalCode(decodedString[i++]);
        result.setPostalPlace(decodedString[i++]);
        result.setMunicipalityCode(decodedString[i++]);
        result.setAlternativeName(decodedString[i++]);

        // The index is advanced before parsing, so a bad number still keeps the later fields
        // aligned and leaves the type at the Address default.
        try {
          result.setAddressType(AddressType.get(
              Integer.parseInt(decodedString[i++])));
        } catch (NumberFormatException e) {
        }

        result.setUri(decodedString[i++]);

        try {
          result.setLatitude(Double.parseDouble(decodedString[i++]));
        } catch (NumberFormatException e) {
        }

        try {
          result.setLongitude(Double.parseDouble(decodedString[i++]));
        } catch (NumberFormatException e) {
        }
      }
    }

    return result;
  }

  public static void saveQuery(Context context, String query) {
    // Mode 3: queries with a second display line
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
        context.getString(R.string.search_authority),
        3);
    suggestions.saveRecentQuery(query, null);
  }
}
