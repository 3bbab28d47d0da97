/*
 * Runs an address search for the query in the launching intent and lets the user pick one result
 * to return. onCreate starts AddressSearchTask for queries with two or more trimmed characters and
 * reopens the search UI with shorter ones. When the intent carries no usable query, onCreate opens
 * the search dialog instead. The task's background step fills addressList from DataManager and
 * builds one two-line row map per address; onPostExecute installs these in a SimpleAdapter. Rows
 * are built in the same order as addressList, which onItemClick relies on to return the chosen
 * Address through MainActivity.getIntent.
 */
package com.drararix.taxi.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.data.DataException;
import com.drararix.taxi.data.DataManager;
import com.drararix.taxi.model.Address;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private static final Logger logger = Logger.getLogger(SearchActivity.class.getName(), Constants.LOG_LEVEL);
	
	/**
	 * Dialog id for the progress spinner shown while the task runs.
	 */
	protected static final int DIALOG_SEARCHING_PROGRESS = 1;

	/**
	 * Written by the task on its background thread and read when a row is clicked; set to an empty
	 * list after a failed search.
	 */
	protected List<Address> addressList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getListView().setOnItemClickListener(this);

		boolean shouldDisplaySearchDialog = true;
		Intent i = getIntent();
		if (i != null) {
			if (i.hasExtra(SearchManager.QUERY)) {
				String query = i.getStringExtra(SearchManager.QUERY);
				if (query != null) {
					query = query.trim();
					// A query of zero or one character is not searched; the search UI is reopened
					// prefilled with it so the user can type more.
					if (query.length() > 1) {
						AddressSearchTask addressSearchTask = new AddressSearchTask();
						addressSearchTask.execute(query);
					} else {
						startSearch(query, false, null, false);
					}
					// Any non-null query, searched or not, suppresses the fallback search dialog
					// below.
					shouldDisplaySearchDialog = false;
				}
			}
		}

		if (shouldDisplaySearchDialog) {
			onSearchRequested();
		}
		
		// Default result, so backing out without picking a row reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// A position with no matching address is ignored, and the activity stays open with its
		// cancelled result.
		try {
			setResult(RESULT_OK, MainActivity.getIntent(addressList.get(pos)));
			finish();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SEARCHING_PROGRESS:
			// Indeterminate and cancelable. onPostExecute removes it rather than dismissing it, so
			// the next showDialog builds a fresh one.
			dialog = ProgressDialog.show(this, null, getString(R.string.searching), true, true);
			break;
		}
		return dialog;
	}

	protected class AddressSearchTask extends AsyncTask<String, Integer, List<Map<String, String>>> {
		protected static final String LIST_ITEM_ADDRESS = "address";
		protected static final String LIST_ITEM_LINE_2 = "altName";

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_SEARCHING_PROGRESS);
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... query) {
			List<Address> addresses;
			List<Map<String, String>> addressesMapsList;
			try {
				// The central-id string resource selects the DataManager instance; query[0] is the
				// trimmed text passed from onCreate.
				addresses = DataManager.getInstance(getApplicationContext().getString(R.string.taxi_central_id)).getAddresses(query[0]);
				addressList = addresses;
				addressesMapsList = getAddresses(addresses);
			} catch (DataException e) {
				logger.error("Got DataException while searching for address.", e);
				// The toast goes through onProgressUpdate because this method runs off the UI
				// thread. The empty lists then produce an empty result list.
				publishProgress(R.string.search_for_addresses_failed);
				addressList = new ArrayList<Address>();
				addressesMapsList = new ArrayList<Map<String, String>>();
			}
			return addressesMapsList;
		}

		/**
		 * A null address list gives an empty list, so the adapter never receives null.
		 */
		protected List<Map<String, String>> getAddresses(List<Address> addresses) {
			List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
			if (addresses != null) {
				for (Address addr : addresses) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(LIST_ITEM_ADDRESS, addr.getStreetAndNumber());
					map.put(LIST_ITEM_LINE_2, getLineTwo(addr));
					fillMaps.add(map);
				}
			}
			return fillMaps;
		}

		protected String getLineTwo(Address addr) {
			// For example, postal code 1234, place Town and alternative name Station give "1234
			// Town - Station"; an empty or null alternative name drops the suffix.
			String line = addr.getPostalCode() + " " + addr.getPostalPlace();
			if (addr.getAlternativeName() != null && !"".equals(addr.getAlternativeName())) {
				line += " - " + addr.getAlternativeName();
			}
			return line;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> addressList) {
			// The parameter shadows the outer addressList field. The two keys map in order onto
			// the two text views of the row layout.
			SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), addressList, R.layout.list_item_two_lines, 
					new String[] {LIST_ITEM_ADDRESS, LIST_ITEM_LINE_2}, new int[] {R.id.textview_line1, R.id.textview_line2});
			setListAdapter(adapter);
			removeDialog(DIALOG_SEARCHING_PROGRESS);
		}

		@Override
		protected void onProgressUpdate(Integer... stringId) {
			// Each value is a string resource id published from doInBackground, not a progress
			// amount.
			for (Integer id : stringId) {
				Toast.makeText(SearchActivity.this, getString(id), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
