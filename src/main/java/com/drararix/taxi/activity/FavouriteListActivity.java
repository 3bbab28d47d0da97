/*
 * Lists the user's favourite addresses from DatabaseAdapter and lets them be picked, opened,
 * deleted or added. The list is reloaded in onResume, so changes made on other screens show on
 * return. In pick mode a tap returns the address to the caller; otherwise it opens
 * FavouriteSelectorActivity. Adding starts a search: handleIntent either saves an encoded
 * suggestion at once or sends the query to SearchActivity, and the address picked there comes back
 * through onActivityResult and is saved. The adapter is opened in onCreate and closed in
 * onDestroy.
 */
package com.drararix.taxi.activity;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.database.DatabaseAdapter;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.FavouriteAddress;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.util.ArrayList;
import java.util.List;

public class FavouriteListActivity extends ListActivity implements OnItemClickListener {

	private static final Logger logger = Logger.getLogger(FavouriteListActivity.class.getName(), Constants.LOG_LEVEL);

	protected DatabaseAdapter databaseAdapter;
	/**
	 * Replaced, not refilled, on each onResume; list positions and lastPosition index into it.
	 */
	protected List<FavouriteAddress> favouriteAddreses = new ArrayList<FavouriteAddress>();
	protected boolean pickMode;
	protected boolean startedFromOrderTaxiActivity;
	/**
	 * Position of the row whose context menu was opened last, -1 until one opens; it is
	 * range-checked before deleting because the list can be reloaded in between.
	 */
	protected int lastPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_list);

		// If opening fails, databaseAdapter stays null and the list stays empty. onResume and
		// onDestroy check for that.
		try {
			databaseAdapter = new DatabaseAdapter(getApplicationContext()).open();
		} catch(SQLException e) {
			logger.error("Got SQLException while trying to load favourite addresses.", e);
			Toast.makeText(getApplicationContext(), R.string.failed_to_load_favourites, Toast.LENGTH_LONG).show();
		}

		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		// Read only here, so a later intent arriving through onNewIntent does not change pick mode
		// or the order-screen flag.
		pickMode = getIntent().getBooleanExtra(Constants.BUNDLE_MODE_PICK, false);
		startedFromOrderTaxiActivity = getIntent().getBooleanExtra(Constants.BUNDLE_STARTED_FROM_ORDER_ACTIVITY, false);

		// A caller waiting in pick mode gets RESULT_CANCELED unless onItemClick replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		// Handles the launching intent too, so a search that starts this activity is processed on
		// first creation.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so later getIntent calls return the newest search intent rather than the
		// original.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		logger.debug("onResume()");
		super.onResume();
		if(databaseAdapter != null) {
			// When the database failed to open, the previous, initially empty, list is kept.
			favouriteAddreses = databaseAdapter.getFavouriteAddresses();
		}
		setListAdapter();
	}

	@Override
	protected void onDestroy() {
		if(databaseAdapter != null) {
			databaseAdapter.close();
		}
		super.onDestroy();
	}
	
	protected void setListAdapter() {
		// Builds a new adapter over the current list each time; called on resume and after a
		// delete.
		setListAdapter(new ArrayAdapter<FavouriteAddress>(getApplicationContext(), R.layout.list_item, favouriteAddreses));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FavouriteAddress favouriteAddress = favouriteAddreses.get(position);

		if(pickMode) {
			// The result intent is built by MainActivity.getIntent from the favourite, and the
			// list closes right away.
			setResult(RESULT_OK, MainActivity.getIntent(favouriteAddress));
			finish();
		} else {
			startActivity(new Intent(getApplicationContext(), FavouriteSelectorActivity.class).putExtra(Constants.BUNDLE_FAVOURITE_ID, favouriteAddress.getId()));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The only menu item; onOptionsItemSelected does not check which item was chosen and
    	// always opens search.
    	menu.add(R.string.add).setIcon(R.drawable.ic_menu_add);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	onSearchRequested();
		return true;
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	getMenuInflater().inflate(R.menu.menu_context_favourites, menu);
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    	// Saved for onContextItemSelected, whose MenuItem carries only the action, not the row.
    	lastPosition = info.position;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;
    	switch(item.getItemId()) {
    		case R.id.menu_item_delete: {
    			if(lastPosition >= 0 && lastPosition < favouriteAddreses.size()) {
    				FavouriteAddress favouriteAddress = favouriteAddreses.get(lastPosition);
    				// Removed from the in-memory list as well as the database, then the adapter is
    				// rebuilt so the row disappears without a reload.
    				favouriteAddreses.remove(lastPosition);
    				databaseAdapter.deleteFavouriteAddress(favouriteAddress);
    				setListAdapter();
    			}
    			break;
    		}
			default: {
				// Any other item is left to the default handling.
				result = super.onContextItemSelected(item);
			}
    	}
    	return result;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored.
		if(resultCode != RESULT_CANCELED && data != null) {
			switch(requestCode) {
				case Constants.REQUEST_CODE_PICK_ADDRESS: {
					String street = data.getStringExtra(Constants.BUNDLE_ADDRESS_STREET);
					// A missing or empty street means no address was chosen, so nothing is saved,
					// but the list still closes below unless it was opened from the order screen.
					if(street != null && !"".equals(street)) {
						Address address = MainActivity.getAddress(data);
						FavouriteAddress favouriteAddress = new FavouriteAddress(address);
						databaseAdapter.addFavouriteAddress(favouriteAddress);
					}
					if(!startedFromOrderTaxiActivity) {
						finish();
					}
					break;
				}			
			}
		}
	}

	private void handleIntent(Intent intent) {
		// From a search suggestion, an encoded address under EXTRA_DATA_KEY is saved at
		// once. A bare query goes to SearchActivity, the same as ACTION_SEARCH.
		if("com.drararix.taxi.AddressSearch".equals(intent.getAction())) {
			Address address = new Address();
			if(intent.hasExtra(SearchManager.EXTRA_DATA_KEY)) {
				String stringifiedAddress = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
				address = MainActivity.getDecodedAddress(stringifiedAddress);
				// Records the chosen address's street and number as a recent query.
				MainActivity.saveQuery(getApplicationContext(), address.getStreetAndNumber());
				databaseAdapter.addFavouriteAddress(new FavouriteAddress(address));
				if(!startedFromOrderTaxiActivity) {
					finish();
				}
			} else if(intent.hasExtra(SearchManager.QUERY)) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				MainActivity.saveQuery(getApplicationContext(), query);
				displaySearchActivity(query);
			}
		} else if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			MainActivity.saveQuery(getApplicationContext(), query);
			displaySearchActivity(query);
		}
	}
	
	protected void displaySearchActivity(String query) {
		Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
		searchIntent.putExtra(SearchManager.QUERY, query);
		// The address picked there comes back to onActivityResult under REQUEST_CODE_PICK_ADDRESS.
		startActivityForResult(searchIntent, Constants.REQUEST_CODE_PICK_ADDRESS);
	}
}
