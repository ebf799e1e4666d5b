package com.renlenix.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.db.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		StandIn.init();
	}

	@Test
	public void firstStartWithoutCityShowsNoLocationTextAndReleaseNotesOnce() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_location_text).getVisibility());
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(notes);
		assertTrue(notes.isShowing());
		notes.dismiss();
		controller.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog() == notes);
	}
}
