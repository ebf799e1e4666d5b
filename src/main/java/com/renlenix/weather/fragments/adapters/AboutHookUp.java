/*
 * Wires up the static about screen inside an already inflated view. It sets the logo font, fills
 * in the version label from the installed package info, and gives each link row a click listener.
 * Each listener builds an ACTION_VIEW or explicit Intent and starts it through the captured
 * Context. Store links catch ActivityNotFoundException and log it. The web links and the legal
 * screen start their Intents without a catch. Only the listeners keep state after the call
 * returns, and that state is the Context.
 */
package com.renlenix.weather.fragments.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.activities.Legal;
import com.renlenix.weather.util.LogUtil;

/**
 * Helper class to hook up the controls of the about view.
 * 
 */
public class AboutHookUp {
	/**
	 * The fully qualified class name serves as the log tag for both failure paths below.
	 */
	private final static String TAG = AboutHookUp.class.getName();
	
	public static void hookup (View v, final Context c) {
		// set up the typeface for the logo text
		TextView logoTextView = (TextView) v.findViewById(R.id.logo_text);
		// The font asset is loaded again on every call to hookup, because nothing caches the
		// Typeface.
		Typeface futura = Typeface.createFromAsset(c.getAssets(), "fonts/FuturaStd-Medium.otf");
		logoTextView.setTypeface(futura);
		// load the version string
		TextView versionView = (TextView) v.findViewById(R.id.version);
		// This fallback label stays on screen when the package lookup below fails.
		String version = "版本 ?";
		try {
		    // This looks up the app's own package by its current package name, and flag 0 asks for
		    // no extra sections, because only versionName is read.
		    PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		    version = "版本 " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the error is only logged, and the version label keeps the fallback text.
			LogUtil.e(TAG, "Unable to get version", e);
		}
		versionView.setText(version);
		// rate item
		TextView rateView =  (TextView) v.findViewById(R.id.rate);
		// The store link uses a scheme that only a store app handles, so a device without one
		// throws ActivityNotFoundException. The catch turns that into a log entry, and the click
		// then does nothing.
		rateView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.renlenix.weather");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				try {
					c.startActivity(i);
				} catch (ActivityNotFoundException e) {
					LogUtil.e(TAG, "No app store to open " + uri, e);
				}
			}
		});
		// legal item
		TextView legalView =  (TextView) v.findViewById(R.id.legal);
		// An explicit Intent to the in-app Legal activity, so no outside app has to resolve it.
		legalView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(c, Legal.class);
				c.startActivity(i);
			}
		});
		// data item
		TextView dataView =  (TextView) v.findViewById(R.id.data);
		dataView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This and the following library and blog rows hand a web URL to whatever app
				// handles ACTION_VIEW for it, and none of them catch a missing handler.
				Uri uri = Uri.parse("http://www.customweather.com");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);
			}
		});
		// library: action bar sherlock
		TextView absView =  (TextView) v.findViewById(R.id.lib_abs);
		absView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://actionbarsherlock.com/");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// library: view pager indicator
		TextView absVpView =  (TextView) v.findViewById(R.id.lib_abs_vp);
		absVpView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://viewpagerindicator.com/");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// library: color picker preference
		TextView colorPickerView =  (TextView) v.findViewById(R.id.lib_color_picker);
		colorPickerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://github.com/attenzione/android-ColorPickerPreference");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// library: dash clock
		TextView dashclockView =  (TextView) v.findViewById(R.id.lib_dashclock);
		dashclockView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://code.google.com/p/dashclock/");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// library: image loader
		TextView imageLoaderView =  (TextView) v.findViewById(R.id.lib_image_loader);
		imageLoaderView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://github.com/nostra13/Android-Universal-Image-Loader/wiki");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// developer blog
		TextView blogView =  (TextView) v.findViewById(R.id.blog);
		blogView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://developer-blog.example");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				c.startActivity(i);				
			}
		});
		// other apps
		TextView otherAppsView =  (TextView) v.findViewById(R.id.other_apps);
		otherAppsView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is a store search by publisher and uses the same store scheme as the rate
				// row, so it gets the same catch-and-log handling.
				Uri uri = Uri.parse("market://search?q=pub:Sample Publisher");
				Intent i = new Intent (Intent.ACTION_VIEW, uri);
				try {
					c.startActivity(i);
				} catch (ActivityNotFoundException e) {
					LogUtil.e(TAG, "No app store to open " + uri, e);
				}
			}
		});
	}
}
