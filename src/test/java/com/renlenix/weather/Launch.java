/*
 * Renders Main's first screen and dumps it for inspection. Touching StandIn starts the weather
 * server, and the city named by launch.city, if any, is marked saved in the database. Main is
 * built through setup, and the main looper is idled until the loading indicator is gone. The decor
 * view is then drawn into a PNG at target/screen.png, and every shown, non-empty TextView's text
 * is printed depth-first.
 */
package com.renlenix.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenix.weather.activities.Main;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts the weather service stand-in, starts Main as the launcher would (with
 * the city named by -Dlaunch.city saved first, as a user would have added it), waits for its
 * weather, writes target/screen.png and prints the screen's visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// StandIn.init has an empty body, but calling it forces StandIn's static block to run,
		// which starts the server and writes the version file once per JVM.
		StandIn.init();
		String cityName = System.getProperty("launch.city");
		if (cityName != null) {
			DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
			// The limit of 1 means only the top search match is saved; an unknown name saves
			// nothing, and Main then starts with no city.
			for (City c : db.search(cityName, 1)) {
				db.setSaved(c.getId(), true);
			}
			db.close();
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View progress = main.findViewById(R.id.progress_bar);
		// Runs at least ten 100 ms rounds so the fetch has time to show the progress bar, then
		// stops once the bar is no longer visible, giving up after 200 rounds (about 20 seconds).
		for (int i = 0; i < 200 && (i < 10 || progress.getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
		printText(root);
	}

	private static void printText(View v) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!v.isShown()) {
			return;
		}
		// Views with empty text are skipped so the printout lists only what a user would read.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printText(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
