/*
 * Manages the user's saved weather locations: it lists them, finds new ones in the city database
 * by type-ahead or by full search, and deletes checked ones through an action mode. A new city can
 * come from a dropdown pick, the search dialog or a PickLocation result; each of these sets
 * addedCity and calls addCity. addCity stores the city as the lookup location in default shared
 * preferences and posts to queryHandler, which inserts it into the list on the main thread. Full
 * searches and deletions run their database work on plain threads. savedCities backs the list
 * adapter and is shared by the handlers, the action mode and the adapter.
 */
package com.renlenix.weather.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.PickLocation;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationsFragment extends SherlockListFragment {
	/**
	 * Argument key for the id of the city shown as the current location; onStart reads it back
	 * from getArguments.
	 */
	public static final String EXTRA_CURRENT_CITY_ID = "extra_current_city_id";
	
	private static final int MENU_ADD = 10;
	private static final int MENU_PICK = 11;
	/**
	 * Request code that onActivityResult matches for the PickLocation screen.
	 */
	private static final int PICK_LOCATION_REQUEST_CODE = 33;
	
	private static final String TAG = LocationsFragment.class.getName();
	
	private ArrayAdapter<String> autoCompleteAdapter;
	private AutoCompleteTextView cityView;
	/**
	 * The container for search view icon and add linear layout
	 */
	private LinearLayout addContainerView;
	/**
	 * The magnifying glass for search 
	 */
	private ImageView citySearchView;
	private LocationsAdapter adapter;
	/**
	 * Wrapper for the currently selected city.
	 */
	private City currentCity;
	/**
	 * Candidate for the next addCity call, set by the dropdown, the search dialog and
	 * onActivityResult; it may be null when the picked id matches no city.
	 */
	private City addedCity;
	private ImageView currentDefaultLocationView;
	private TextView locationCurrentView;
	/**
	 * Action mode that is open while rows are checked, or null when none is active;
	 * onListItemClick checks it so a second mode is never started.
	 */
	private ActionMode mMode;
	
	/**
	 * Cities at the currently checked list positions, rebuilt on each row click and read by the
	 * delete action.
	 */
	private List<City> checkedCities = new ArrayList<City>();
	/**
	 * Backing list of LocationsAdapter; list positions index into it directly.
	 */
	private List<City> savedCities = new ArrayList<City>();
	/**
	 * Results of the latest full search, written on a worker thread and read by
	 * showCityChooserHandler once its message arrives.
	 */
	private List<City> matchedCities = new ArrayList<City>();
	/**
	 * Results of the latest type-ahead query, in the same order as the dropdown entries.
	 */
	private List<City> autoCompleteCities = new ArrayList<City>();
	private List<City> autoCompleteCitiesOld = new ArrayList<City>();	// need old list so i can be sure that
																		// the proper city will be used for the
																		// index selected in the dropdown.

	private Handler showCityChooserHandler = new Handler() {

		// Runs on the looper that created the fragment, after searchClicked's worker posts; it
		// shows a toast when nothing matched and a chooser dialog otherwise.
		@Override
		public void handleMessage(Message msg) {
			// A search that ends after the fragment has left its screen shows nothing.
			if(getActivity() == null) {
				return;
			}
			if(matchedCities.size() == 0) {
				Toast.makeText(getActivity(), "未找到匹配项", Toast.LENGTH_SHORT).show();
				return;
			}
			
			CharSequence[] items = new String[matchedCities.size()];
			for(int i = 0; i < matchedCities.size(); i++) {
				final City matchedCity = matchedCities.get(i);
				items[i] = matchedCity.getDisplayName();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择城市");
			// Dialog entries follow the order of matchedCities, so the clicked index selects the
			// city that was displayed.
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        addedCity = matchedCities.get(item);
			        addCity();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	};
	
	private Handler queryHandler = new Handler() {

		// Completes addCity on the main thread: a null addedCity is reported as not found, an
		// already saved city is only reported, and any other city is appended, marked saved in the
		// database and the list redrawn.
		@Override
		public void handleMessage(Message msg) {
			Context c = getActivity();
			// A search that ends after the fragment has left its screen shows nothing.
			if(c == null) {
				return;
			}
			if(addedCity == null) {
				Toast.makeText(c, "未找到位置", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(addedCity.isSaved()) {
				Toast.makeText(c, "位置已添加", Toast.LENGTH_SHORT).show();
				return;
			}
			
			savedCities.add(addedCity);
			// The new city sits at the last position; unchecking it stops a checked state left at
			// that position from showing on the new row.
			getListView().setItemChecked(savedCities.size()-1, false);
			persistSaved(addedCity, true);

			Toast.makeText(c, addedCity.getDisplayName() + " 已添加", Toast.LENGTH_SHORT).show();
			
			adapter.notifyDataSetChanged();
		}
		
	};

	/**
	 * The id travels in the arguments bundle, which the framework restores when it recreates the
	 * fragment.
	 */
	public static final LocationsFragment newInstance(int currentCityId) {
		LocationsFragment f = new LocationsFragment();
		
		Bundle bundle = new Bundle(1);
		bundle.putInt(EXTRA_CURRENT_CITY_ID, currentCityId);
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new LocationsAdapter();
		setListAdapter(adapter);
		
		setHasOptionsMenu(true);
	}
	
	/**
	 * Opens a DbHelper for one lookup and closes it afterwards, returning whatever getCityById
	 * yields for the id.
	 */
	private City getCurrentCity(int id) {
		DbHelper db = new DbHelper(getActivity());
		City city = db.getCityById(id);
		db.close();
		return city;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.locations, parent, false);
		
		ArrayList<String> cities = new ArrayList<String>();
		autoCompleteAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, cities);
		autoCompleteAdapter.setNotifyOnChange(true);
		
		cityView = (AutoCompleteTextView) v.findViewById(R.id.city);
		citySearchView = (ImageView) v.findViewById(R.id.search_button);
		addContainerView = (LinearLayout) v.findViewById(R.id.add_container);
		this.currentDefaultLocationView = (ImageView)v.findViewById(R.id.current_default_location_icon);
		cityView.setAdapter(autoCompleteAdapter);
		// beforeTextChanged empties the dropdown, and onTextChanged refills it only when the text
		// is longer than two characters; typing "Par" queries "Par%", while "Pa" leaves the
		// dropdown empty.
		cityView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list shown so far is kept before it is replaced; with two characters or
				// fewer, autoCompleteCities stays as it was.
				autoCompleteCitiesOld = autoCompleteCities;
				if(s.toString().length() > 2) {
					// Prefix match capped at 50 rows, run on the UI thread for each change once
					// the text is past two characters.
					autoCompleteCities = search(s.toString());
					for(City city : autoCompleteCities) {
						autoCompleteAdapter.add(city.getDisplayName());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				autoCompleteAdapter.clear();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			} 
		});
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Completing a pick rewrites the field text, which runs onTextChanged before this
				// listener, so the list that produced the clicked entry is by then in
				// autoCompleteCitiesOld.
				addedCity = autoCompleteCitiesOld.get(position);
				addCity();
				hideKeyboard(cityView);
				addContainerView.setVisibility(View.GONE);
			}
		};
		cityView.setOnItemClickListener(listener);
		
		adapter = new LocationsAdapter();
		setListAdapter(adapter);
		
		// Loaded once per view creation; later adds and deletes change this list in memory and are
		// mirrored to the database.
		savedCities = getSavedCities();
		
		// Any editor action, whatever its actionId, starts a full search and is reported as
		// handled.
		cityView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchClicked();
				return true;
			}
		});
		
		citySearchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchClicked();
			}
		});
		this.locationCurrentView = (TextView) v.findViewById(R.id.location_current);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only newInstance sets the arguments; getInt returns 0 if the key is absent.
		int currentCityId = getArguments().getInt(EXTRA_CURRENT_CITY_ID);
		this.currentCity= getCurrentCity(currentCityId);
		if(this.currentCity != null)
		{
			this.currentDefaultLocationView.setImageResource(R.drawable.ic_actionbar_location_found);
			this.locationCurrentView.setText(this.currentCity.getDisplayName());
		}
		else
			this.currentDefaultLocationView.setImageResource(R.drawable.ic_actionbar_location_not_found);
		
	}
	
	/**
	 * Needs the fragment to be attached, because the input service is reached through getActivity.
	 */
	private void hideKeyboard(EditText editView) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
	}
	
	/**
	 * The fake tap is delivered 100 ms later through a new Handler bound to the calling thread's
	 * looper.
	 */
	public void setKeyboardFocus(final EditText primaryTextField){
	    Handler timerHandler = new Handler();

	    // Simulated tap so the field takes focus and shows the keyboard
	    Runnable timerRunnable = new Runnable() {
	        public void run() {
	            primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	            primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	        }
	    };
	        timerHandler.postDelayed(timerRunnable, 100);
	}
	
	/**
	 * Prefix search: the query gets a trailing % wildcard, and at most 50 cities are returned.
	 */
	private List<City> search(String query) {
		DbHelper db = new DbHelper(getActivity());
		List<City> result = db.search(query + "%", 50);
		db.close();
		return result;
	}
	
	/**
	 * Contains-search: the trimmed text is wrapped in % on both sides, up to 1000 matches go to
	 * matchedCities, and showCityChooserHandler is signalled. The keyboard and input row are
	 * hidden at once, without waiting for results.
	 */
	private void searchClicked() {
		// Captured before the thread starts, so the worker uses only this copied string.
		final String cityString = cityView.getText().toString().trim();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final DbHelper db = new DbHelper(getActivity());
				final String query = "%" + cityString + "%";
				matchedCities = db.search(query, 1000);
				db.close();
				showCityChooserHandler.sendEmptyMessage(0);
			}
		}).start();
		hideKeyboard(cityView);
		addContainerView.setVisibility(View.GONE);
	}
	
	/**
	 * The posted message is handled after this method returns, so the preference write below comes
	 * before the list update. When a city is present, the activity result carries its id, and
	 * preferences record it as the lookup location with is_current set to false.
	 */
	private void addCity() {
		queryHandler.sendEmptyMessage(0);
		
		if(addedCity != null) {
			Intent data = new Intent();
			data.putExtra("extra_location_id", addedCity.getId());
			getActivity().setResult(Activity.RESULT_OK, data);
			
			// now save this selection to the preferences.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	        SharedPreferences.Editor editor = prefs.edit();
	        int addedCityId = addedCity.getId();
	        editor.putInt("com_renlenix_weather_lookup_location_id", addedCityId);
	        editor.putBoolean("com_renlenix_weather_lookup_location_id_is_current", false);
	        editor.commit();
		}
	}
	
	private List<City> getSavedCities() {
		DbHelper db = new DbHelper(getActivity());
		List<City> cities = db.getSavedCities();
		db.close();
		return cities;
	}
	
	/**
	 * Writes the saved flag for one city id through its own short-lived DbHelper.
	 */
	private void persistSaved(City city, boolean saved) {
		DbHelper db = new DbHelper(getActivity());
		db.setSaved(city.getId(), saved);
		db.close();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "添加位置");
		item.setIcon(R.drawable.ic_actionbar_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		item = menu.add(Menu.NONE, MENU_PICK, Menu.NONE, "选择位置");
		item.setIcon(R.drawable.ic_actionbar_location_map);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * MENU_ADD toggles the search row: hiding it also hides the keyboard, while showing it clears
	 * the text and requests focus. MENU_PICK opens PickLocation for a result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case MENU_ADD:
				if(addContainerView.getVisibility() == View.VISIBLE) {
					addContainerView.setVisibility(View.GONE);
					hideKeyboard(cityView);
				} else {
					addContainerView.setVisibility(View.VISIBLE);
					setKeyboardFocus(cityView);
					// setText("") also runs the TextWatcher, whose beforeTextChanged empties the
					// dropdown.
					cityView.setText("");
				}

				break;
			case MENU_PICK: {
				Intent pickIntent = new Intent(getActivity(), PickLocation.class);
				startActivityForResult(pickIntent, PICK_LOCATION_REQUEST_CODE);
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case PICK_LOCATION_REQUEST_CODE:
					if(resultCode == Activity.RESULT_OK) {
						// A result without the extra falls back to Main.NO_LOCATION_CODE. If the
						// lookup yields null, addCity skips the preferences and queryHandler
						// reports not found.
						int cityId = data.getIntExtra("return_intent_city_id", Main.NO_LOCATION_CODE);
						DbHelper db = new DbHelper(getActivity());
						addedCity = db.getCityById(cityId);
						db.close();
						addCity();
		            }
				break;
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Checked positions are matched against savedCities indices, so the list rows and
		// savedCities must stay in the same order.
		SparseBooleanArray sba = getListView().getCheckedItemPositions();
		
		checkedCities.clear();
		for(int i = 0; i < savedCities.size(); i++) {
			if(sba.get(i)) {
				City checkedCity = savedCities.get(i);
				checkedCities.add(checkedCity);
				LogUtil.i(TAG, "checked city: " + checkedCity.getDisplayName());
			}
		}
		
		// One action mode stays open while at least one row is checked; unchecking the last row
		// ends it.
		if(checkedCities.size() > 0) {
			if(mMode == null) {
				mMode = getSherlockActivity().startActionMode(new CityActionMode());
			}
		} else {
			if(mMode != null) {
				mMode.finish();
				mMode = null;
			}
		}
	}
	
	/**
	 * Delete mode: its single menu entry removes every checked city.
	 */
	private final class CityActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("删除").setIcon(R.drawable.ic_actionbar_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {	
			// The worker gets its own copy, so it never iterates checkedCities, which the UI
			// thread rebuilds on the next row click.
			final List<City> toDeleteCities = new ArrayList<City>();
			for(City checkedCity : checkedCities) {
				toDeleteCities.add(checkedCity);
				// savedCities shrinks at once on the UI thread, so the list can redraw before the
				// database work finishes.
				savedCities.remove(checkedCity);
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					DbHelper db = new DbHelper(getActivity());
					for(City toDeleteCity : toDeleteCities) {
						db.setSaved(toDeleteCity.getId(), false);
						
						// is this the current pref?
						int lookupLocationId = prefs.getInt("com_renlenix_weather_lookup_location_id", Main.NO_LOCATION_CODE);
				        if(toDeleteCity.getId() == lookupLocationId) {
				        	SharedPreferences.Editor editor = prefs.edit();
					        editor.putInt("com_renlenix_weather_lookup_location_id", Main.NO_LOCATION_CODE);
					        editor.putBoolean("com_renlenix_weather_lookup_location_id_is_current", true);
					        editor.commit();
				        }
					}
					db.close();
				}
			}).start();
			
			adapter.notifyDataSetChanged();
			
			// A single deletion names the city; more show a count, so three checked rows produce a
			// count of 3.
			if(checkedCities.size() == 1) {
				Toast.makeText(getActivity(), "已删除 " + checkedCities.get(0).getDisplayName(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "已删除 " + checkedCities.size() + " 个城市", Toast.LENGTH_SHORT).show();
			}
			// Finishing the mode runs onDestroyActionMode, which unchecks every row.
			mode.finish();
			mMode = null;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mMode = null;
			// Walks positions 0 to getCount()-1, which by now reflects savedCities after removal.
			for(int i = 0; i < getListAdapter().getCount(); i++) {
				getListView().setItemChecked(i, false);
			}
		}
		
	}
	
	/**
	 * Displays the list of saved locations.
	 */
	private class LocationsAdapter extends BaseAdapter {
		
		/**
		 * Fetched once from the first parent's context and reused for all rows.
		 */
		private LayoutInflater inflater;
		
		@Override
		public int getCount() {
			return savedCities.size();
		}

		@Override
		public Object getItem(int position) {
			return savedCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they shift when a city above is removed.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			City city = savedCities.get(position);
			
			if(inflater == null) {
				inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			View v = convertView;
			// A recycled convertView is reused; only its separator and name are rewritten.
			if(v == null) {
				v = inflater.inflate(R.layout.locations_row, parent, false);
			}
			
			View topLine = v.findViewById(R.id.top_line);
			// The separator above the first row is hidden, so lines appear only between rows.
			if(position == 0) {
				topLine.setVisibility(View.INVISIBLE);
			} else {
				topLine.setVisibility(View.VISIBLE);
			}
			
			TextView locationName = (TextView)v.findViewById(R.id.location_name);
			locationName.setText(city.getDisplayName());

			return v;
		}

	}
	
}
