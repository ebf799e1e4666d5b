/*
 * Tests the icon-set chooser and how Main uses the chosen set. Two built-in sets come from the
 * app's assets, with Light checked by default. Folders under Custom Icon Sets on external storage
 * are listed after them only when their map.txt is complete. A first start of Main copies an
 * Example set there once, and the chosen set's name, kept in preferences, reaches the
 * extended-forecast adapter.
 */
package com.renlenix.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.fragments.ExtendedForecastFragment;
import com.renlenix.weather.fragments.adapters.ExtendedForecastAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IconSetsTest {

	private SharedPreferences prefs;
	private File customSets;

	@Before
	public void setUp() throws Exception {
		// StandIn's version file is shared across tests and MainTest raises it, so this resets it
		// to latest_version=1 with no bad versions.
		StandIn.setVersionDocument(1, "");
		// Without a mounted state the app would not see the custom-sets folder on external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		customSets = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renlenix.weather/Custom Icon Sets");
	}

	/**
	 * A list not yet laid out has no child rows, so it is measured and laid out at 480x2000, tall
	 * enough for every row, before getChildAt is used.
	 */
	private static ListView rows(IconSets activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheInstalledSetsSortedAndStoresTheChosenOne() throws Exception {
		IconSets activity = Robolectric.buildActivity(IconSets.class).setup().get();
		ListView list = rows(activity);
		// Only the two built-in sets exist here because nothing has been written to external
		// storage yet.
		assertEquals(2, list.getAdapter().getCount());
		View dark = list.getChildAt(0);
		View light = list.getChildAt(1);
		assertEquals("Climacons Dark", text(dark, R.id.name));
		assertEquals("Climacons Light", text(light, R.id.name));
		assertEquals("Placeholder art", text(light, R.id.author));
		assertEquals("https://example.com/icons/light", text(light, R.id.url));
		// With no stored choice, the Light set is the checked one.
		assertTrue(((RadioButton) light.findViewById(R.id.check)).isChecked());
		assertFalse(((RadioButton) dark.findViewById(R.id.check)).isChecked());
		// Five sample icons a row.
		for (int icon : new int[] { R.id.icon_sun, R.id.icon_moon, R.id.icon_cloud, R.id.icon_rain, R.id.icon_storms }) {
			ImageView sample = (ImageView) light.findViewById(icon);
			// Sample icons load off the main thread, so each one is polled for up to five seconds.
			Device.waitFor(() -> sample.getDrawable() != null);
			assertNotNull(sample.getDrawable());
		}

		dark.findViewById(R.id.check).performClick();
		// The rows are laid out again so their radio buttons reflect the new choice.
		list = rows(activity);
		assertEquals("Climacons Dark", prefs.getString("com_renlenix_weather_icon_set_name", null));
		assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.check)).isChecked());
		assertFalse(((RadioButton) list.getChildAt(1).findViewById(R.id.check)).isChecked());
	}

	@Test
	public void setsOnStorageCountOnlyWhenComplete() throws Exception {
		File complete = new File(customSets, "Mine");
		File incomplete = new File(customSets, "Broken");
		complete.mkdirs();
		incomplete.mkdirs();
		// The map is read from the source tree relative to the working directory, so the test must
		// run from the project root.
		String map = new String(Files.readAllBytes(new File("src/main/assets/icons/Climacons Light/map.txt").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(complete, "map.txt").toPath(), map.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(incomplete, "map.txt").toPath(), map.replace("SUNNY_D=", "X=").getBytes(StandardCharsets.UTF_8));
		File noAuthor = new File(customSets, "Anonymous");
		noAuthor.mkdirs();
		Files.write(new File(noAuthor, "map.txt").toPath(), map.replace("AUTHOR=", "X=").getBytes(StandardCharsets.UTF_8));

		ListView list = rows(Robolectric.buildActivity(IconSets.class).setup().get());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Mine", text(list.getChildAt(2), R.id.name));
	}

	@Test
	public void firstStartCopiesTheExampleSetOnceAndItIsListed() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		// Polls the copied flag for up to 50 rounds of 50 ms before checking the files.
		for (int i = 0; i < 50 && !prefs.getBoolean("com_renlenix_weather_example_icon_set_copied", false); i++) {
			Thread.sleep(50);
		}
		File map = new File(customSets, "Example/map.txt");
		assertTrue(map.isFile());
		assertTrue(new File(customSets, "Example/sun.png").isFile());
		ListView list = rows(Robolectric.buildActivity(IconSets.class).setup().get());
		assertEquals("Example", text(list.getChildAt(2), R.id.name));

		// Not copied again on a later start.
		map.delete();
		// The flag is already set, so this start must leave the deleted map absent; the 300 ms
		// sleep gives any copy a chance to show.
		Robolectric.buildActivity(Main.class).setup();
		Thread.sleep(300);
		assertFalse(map.exists());
	}

	@Test
	public void theChosenSetDrawsTheWeather() throws Exception {
		prefs.edit().putString("com_renlenix_weather_icon_set_name", "Climacons Dark").commit();
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		db.setSaved(db.search("Cairo", 1).get(0).getId(), true);
		db.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ExtendedForecastAdapter days = null;
		// Up to 100 rounds of 50 ms; if the adapter never appears, days stays null and the final
		// assertion fails with a NullPointerException.
		for (int i = 0; i < 100 && days == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			// The list is null until Main has added its first fragment.
			List<Fragment> added = main.getSupportFragmentManager().getFragments();
			for (Fragment f : added == null ? Collections.<Fragment>emptyList() : added) {
				if (f instanceof ExtendedForecastFragment && ((ListFragment) f).getListAdapter() != null) {
					days = (ExtendedForecastAdapter) ((ListFragment) f).getListAdapter();
				}
			}
		}
		assertEquals("Climacons Dark", days.getIconSet().getName());
	}
}
