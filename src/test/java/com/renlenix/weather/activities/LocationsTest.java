/*
 * Tests city management across Locations, PickLocation and Main. Locations covers adding a city
 * from autocomplete, search, or the map picker, and deleting checked rows. Adding a city saves it
 * in the database and stores its id as the lookup location with is_current false. Deleting the
 * stored city resets that to -1 with is_current true. PickLocation is driven by taps converted
 * from latitude and longitude, and Main is checked for putting the device's current city first.
 */
package com.renlenix.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	private SharedPreferences prefs;
	/**
	 * Opened before and closed after each test.
	 */
	private DbHelper db;

	@Before
	public void setUp() throws Exception {
		// Resets StandIn's shared version file so an upgrade prompt raised by another test does
		// not appear here.
		StandIn.setVersionDocument(1, "");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		db = new DbHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/**
	 * Takes the first search hit; a name with no match throws IndexOutOfBoundsException.
	 */
	private static City city(DbHelper db, String name) {
		return db.search(name, 1).get(0);
	}

	@Test
	public void addLocationListsMatchingCitiesAndSavesThePickedOne() {
		// One saved city before launch, so the list starts with a single row.
		db.setSaved(city(db, "Tokyo").getId(), true);
		Locations locations = Robolectric.buildActivity(Locations.class).setup().get();
		assertEquals(1, list(locations).getAdapter().getCount());
		View addContainer = locations.findViewById(R.id.add_container);
		assertEquals(View.GONE, addContainer.getVisibility());
		// Menu item 10 reveals the hidden add field.
		locations.onMenuItemSelected(0, new RoboMenuItem(10));
		assertEquals(View.VISIBLE, addContainer.getVisibility());

		AutoCompleteTextView field = (AutoCompleteTextView) locations.findViewById(R.id.city);
		// Two letters give no suggestions, while three give exactly as many as a 50-row prefix
		// search of the database.
		field.setText("Lo");
		assertEquals(0, field.getAdapter().getCount());
		field.setText("Lon");
		List<City> expected = db.search("Lon%", 50);
		assertEquals(expected.size(), field.getAdapter().getCount());
		// Starts at the last entry and moves to the one whose text begins "London,"; the comma
		// excludes longer names that only start with London.
		int london = field.getAdapter().getCount() - 1;
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			assertTrue(field.getAdapter().getItem(i).toString().startsWith("Lon"));
			if (field.getAdapter().getItem(i).toString().startsWith("London,")) {
				london = i;
			}
		}
		// As the dropdown's completion does: the field takes the entry's text, then the listener
		// gets its position.
		field.setText(field.getAdapter().getItem(london).toString());
		// Parent and view are passed as null, so the listener must work from the position alone.
		field.getOnItemClickListener().onItemClick(null, null, london, london);
		ShadowLooper.idleMainLooper();
		assertEquals("London, Britain (UK) 已添加", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(locations).getAdapter().getCount());
		City saved = city(db, "London");
		assertTrue(saved.isSaved());
		// Adding a city also makes it the stored lookup location, marked as not the current one.
		assertEquals(saved.getId(), prefs.getInt("com_renlenix_weather_lookup_location_id", -1));
		assertFalse(prefs.getBoolean("com_renlenix_weather_lookup_location_id_is_current", true));
		assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
	}

	@Test
	public void searchListsEveryCityHoldingTheTextAndSavesTheChosenOnce() throws Exception {
		Locations locations = Robolectric.buildActivity(Locations.class).setup().get();
		TextView field = (TextView) locations.findViewById(R.id.city);
		field.setText("zzzq");
		locations.findViewById(R.id.search_button).performClick();
		// The search runs asynchronously, so the toast is polled for up to five seconds.
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未找到匹配项", ShadowToast.getTextOfLatestToast());

		field.setText("york");
		locations.findViewById(R.id.search_button).performClick();
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Only the first chooser item is checked, and choosing it saves New York and adds its row.
		assertEquals("New York, United States", shadowOf(chooser).getItems()[0].toString());
		shadowOf(chooser).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertTrue(city(db, "New York").isSaved());
		assertEquals(1, list(locations).getAdapter().getCount());

		// Chosen again by the keyboard's action: it is not added twice.
		field.setText("york");
		// The keyboard's action runs the same search as the button.
		field.onEditorAction(0);
		// Waiting for a dialog other than the first one ensures the second search's chooser is the
		// one clicked.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != chooser);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// Choosing an already saved city shows a different toast and leaves the list at one row.
		assertEquals("位置已添加", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(locations).getAdapter().getCount());
	}

	@Test
	public void checkedRowsAreDeletedAndTheStoredSelectionReset() throws Exception {
		City paris = city(db, "Paris");
		City rome = city(db, "Rome");
		db.setSaved(paris.getId(), true);
		db.setSaved(rome.getId(), true);
		// Rome is both saved and the stored selection, so deleting it must reset the stored id.
		prefs.edit().putInt("com_renlenix_weather_lookup_location_id", rome.getId())
				.putBoolean("com_renlenix_weather_lookup_location_id_is_current", false).commit();
		Locations locations = Robolectric.buildActivity(Locations.class).setup().get();
		ListView list = list(locations);
		// Row 1 is Rome here; clicking it checks the row and brings up the delete action.
		list.performItemClick(list.getChildAt(1), 1, 1);
		View delete = find(locations.getWindow().getDecorView(), "删除");
		assertNotNull(delete);
		delete.performClick();
		assertEquals("已删除 Rome, Italy", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		// The saved flag and the preference are polled because the test does not depend on when
		// the update lands.
		Device.waitFor(() -> !db.getCityById(rome.getId()).isSaved());
		assertFalse(db.getCityById(rome.getId()).isSaved());
		Device.waitFor(() -> prefs.getInt("com_renlenix_weather_lookup_location_id", 0) == -1);
		assertEquals(-1, prefs.getInt("com_renlenix_weather_lookup_location_id", 0));
		// After the reset the lookup is -1 with is_current true, so the app falls back to the
		// current location.
		assertTrue(prefs.getBoolean("com_renlenix_weather_lookup_location_id_is_current", false));
	}

	/**
	 * Depth-first search by content description or TextView text, returning the first match or
	 * null. A null description becomes the string "null" through String.valueOf, so it matches no
	 * ordinary label.
	 */
	private static View find(View v, String label) {
		if (label.equals(String.valueOf(v.getContentDescription())) || (v instanceof TextView && label.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void currentLocationRowShowsTheCurrentCityOrNotFound() {
		City tokyo = city(db, "Tokyo");
		// The extra supplies the current city's id; without it the row shows the not-found icon.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Locations.class).putExtra("extra_current_city_id", tokyo.getId());
		Locations locations = Robolectric.buildActivity(Locations.class, intent).setup().get();
		assertEquals("Tokyo, Japan", ((TextView) locations.findViewById(R.id.location_current)).getText().toString());
		assertEquals(R.drawable.ic_actionbar_location_found,
				shadowOf(((android.widget.ImageView) locations.findViewById(R.id.current_default_location_icon)).getDrawable()).getCreatedFromResId());

		Locations none = Robolectric.buildActivity(Locations.class).setup().get();
		assertEquals(R.drawable.ic_actionbar_location_not_found,
				shadowOf(((android.widget.ImageView) none.findViewById(R.id.current_default_location_icon)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Maps a point linearly over the view, longitude left to right and latitude top to bottom; in
	 * a 360x180 view, Paris at 48.8, 2.4 lands at x 182.4, y 41.2. Down and up share one time and
	 * place, so this is a tap, not a drag.
	 */
	private static void tap(View v, double latitude, double longitude) {
		float x = (float) ((longitude + 180) / 360 * v.getWidth());
		float y = (float) ((90 - latitude) / 180 * v.getHeight());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void pickLocationMarksTheClosestCityAndDoneReturnsIt() throws Exception {
		PickLocation pick = Robolectric.buildActivity(PickLocation.class).setup().get();
		View map = pick.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		TextView closest = (TextView) pick.findViewById(R.id.closest_city);

		// Done with nothing picked shows a toast and keeps the activity open.
		pick.findViewById(R.id.done_button).performClick();
		assertEquals("请先选择一个位置。", ShadowToast.getTextOfLatestToast());
		assertFalse(pick.isFinishing());

		tap(map, 48.8, 2.4);
		Device.waitFor(() -> closest.length() > 0);
		assertEquals("Paris, France", closest.getText().toString());
		// A point in the South Pacific finds no city, so the closest-city text is cleared.
		tap(map, -40, -130);
		Device.waitFor(() -> closest.length() == 0);
		assertEquals("", closest.getText().toString());
		tap(map, 48.8, 2.4);
		Device.waitFor(() -> closest.length() > 0);
		pick.findViewById(R.id.done_button).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		int id = shadowOf(pick).getResultIntent().getIntExtra(PickLocation.RETURN_INTENT_CITY_ID, -1);
		// The result carries the picked city's id under RETURN_INTENT_CITY_ID.
		assertEquals(city(db, "Paris").getId(), id);

		// Locations saves the picked city.
		Locations locations = Robolectric.buildActivity(Locations.class).setup().get();
		// Menu item 11 starts PickLocation for a result, and the picker's intent is then fed back
		// as that result.
		locations.onMenuItemSelected(0, new RoboMenuItem(11));
		Intent started = shadowOf(locations).getNextStartedActivityForResult().intent;
		assertEquals(PickLocation.class.getName(), started.getComponent().getClassName());
		shadowOf(locations).receiveResult(started, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertTrue(db.getCityById(id).isSaved());
		// A picked city is saved and becomes the stored lookup location, as with autocomplete.
		assertEquals(id, prefs.getInt("com_renlenix_weather_lookup_location_id", -1));
	}

	@Test
	public void mainListsTheCurrentLocationsCityFirst() throws Exception {
		db.setSaved(city(db, "Paris").getId(), true);
		City tokyo = city(db, "Tokyo");
		// With a fix at Tokyo, Main's list holds the saved Paris plus Tokyo, with Tokyo first and
		// selected, and Tokyo's id kept as the last current location.
		Device.locate(35.6, 139.7);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Device.waitFor(() -> main.getSupportActionBar().getNavigationItemCount() == 2);
		assertEquals(2, main.getSupportActionBar().getNavigationItemCount());
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(tokyo.getId(), prefs.getInt("com_renlenix_weather_last_current_location_id", -1));

		// Without a fix, the last current city comes first.
		Device.locate(null, null);
		// With no fix, the stored last current city still gives two entries.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		Device.waitFor(() -> again.getSupportActionBar().getNavigationItemCount() == 2);
		assertEquals(2, again.getSupportActionBar().getNavigationItemCount());
	}
}
