/*
 * Lets the user tap a map to pick a point and resolves that point to the nearest stored city. Each
 * tap, and the last known device location at start, goes through placeSelectedMarker, which
 * redraws the selection marker and starts a background database lookup. The lookup's result
 * returns to the UI thread through a handler, which draws a second marker and shows the city's
 * name. The done button turns the current closest city into an OK result carrying its id; leaving
 * any other way yields a cancelled result with Main.NO_LOCATION_CODE.
 */
package com.renlenix.weather.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.util.LocationFetcher2;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds a Google Map from which a user can pick a location. Has sub-activity semantics, and
 * will return the closest city id in the RETURN_INTENT_CITY_ID extra.
 */

public class PickLocation extends SherlockFragmentActivity {
	public static final String RETURN_INTENT_CITY_ID = "return_intent_city_id";

	private GoogleMap mMap;

	/**
	 * Null until a lookup finds a city; it is set from the lookup thread only while that lookup
	 * still belongs to the newest tap.
	 */
	private City closestCity = null;
	// The newest tap's point, guarded by this activity's lock.
	private LatLng latestSelected;
	private Marker selectedMarker = null;
	private Marker closestMarker = null;
	private TextView closestCityView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set; the progress indicator
		// enabled here is hidden again at the end of onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_location);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Records a cancelled result up front, so pressing back or up before a city is confirmed
		// returns RESULT_CANCELED.
		setReturnData(closestCity);

		setUpMapIfNeeded();

		closestCityView = (TextView) findViewById(R.id.closest_city);

		Button doneButton = (Button) findViewById(R.id.done_button);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(closestCity != null) {
					setReturnData(closestCity);
					finish();
				} else {
					Toast.makeText(PickLocation.this, "请先选择一个位置。", Toast.LENGTH_LONG).show();
				}
			}
		});

		setSupportProgressBarIndeterminateVisibility(false);
	}

	private void setUpMapIfNeeded() {
		// getMap can return null when the map is unavailable; then no marker or tap listener is
		// set, and the done button only shows its toast.
		if(mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if(mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = LocationFetcher2.getLastKnownLocation(lm);

		if(lastLocation != null) {
			LatLng llLast = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

			placeSelectedMarker(llLast);

			// The camera opens on the last known location at zoom 11, and placeSelectedMarker
			// above has already started a closest-city lookup for it.
			CameraPosition lastLocationCameraPosition = new CameraPosition.Builder()
					.target(llLast)
					.zoom(11)
					.build();

			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(lastLocationCameraPosition));
		}

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				placeSelectedMarker(point);
			}
		});
	}

	private void placeSelectedMarker(LatLng point) {
		// Remove previous marker
		if(selectedMarker != null) {
			selectedMarker.remove();
		}

		// Coordinates are rounded to two decimals; for example, a latitude of 52.5163 shows as
		// 52.52.
		String snippet = "latitude: " + String.format("%.2f", point.latitude)
				+ ", longitude: " + String.format("%.2f", point.longitude);

		// Add a new marker
		selectedMarker = mMap.addMarker(new MarkerOptions().position(point)
				.title("选择的位置")
				.snippet(snippet));


		// Update closest city
		updateClosestCity(point);
	}

	private void placeClosestMarker() {
		// Remove previous marker
		if(closestMarker != null) {
			closestMarker.remove();
		}

		// The old marker is removed even when the lookup found no city, so a stale closest marker
		// does not linger.
		if(closestCity != null) {
			LatLng point = new LatLng(closestCity.getLatitude(), closestCity.getLongitude());

			String snippet = "latitude: " + String.format("%.2f", point.latitude)
					+ ", longitude: " + String.format("%.2f", point.longitude);


			// Add a new marker
			closestMarker = mMap.addMarker(new MarkerOptions()
			.position(point)
			.title(closestCity.getDisplayName())
			.snippet(snippet)
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

			closestMarker.showInfoWindow();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void updateClosestCity(final LatLng selected) {
		// latestSelected holds the point object of the newest call, and the worker compares
		// against it by reference to tell whether its result is still wanted.
		synchronized (this) {
			latestSelected = selected;
		}
		// The database query runs off the UI thread; the result is passed back through the
		// handler. Only the newest tap's result is kept, so an older lookup that ends later is
		// dropped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Location loc = new Location("");
				loc.setLatitude(selected.latitude);
				loc.setLongitude(selected.longitude);

				// Each lookup opens and closes its own helper, so threads started by rapid taps
				// never share one.
				DbHelper helper = new DbHelper(PickLocation.this);

				City found = helper.getClosestCity(loc);

				helper.close();

				synchronized (PickLocation.this) {
					if (selected == latestSelected) {
						closestCity = found;
						closestCityUpdatedHandler.sendEmptyMessage(0);
					}
				}
			}
		}).start();
	}

	/**
	 * Created on the UI thread during construction, so its messages are handled on the thread that
	 * may touch the map and views.
	 */
	private Handler closestCityUpdatedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			placeClosestMarker();

			if(closestCity != null) {
				closestCityView.setText(closestCity.getDisplayName());
			} else {
				closestCityView.setText("");
			}
		}
	};
	
	private void setReturnData(City city) {
		if(city != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RETURN_INTENT_CITY_ID, city.getId());
			setResult(Activity.RESULT_OK, resultIntent);
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RETURN_INTENT_CITY_ID, Main.NO_LOCATION_CODE);
			setResult(Activity.RESULT_CANCELED, resultIntent);
		}
	}
}
