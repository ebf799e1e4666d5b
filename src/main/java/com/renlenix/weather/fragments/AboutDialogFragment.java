package com.renlenix.weather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renlenix.weather.R;
import com.renlenix.weather.fragments.adapters.AboutHookUp;

/**
 * The about view in a dialog, for large screens.
 */
public class AboutDialogFragment extends SherlockDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Titled as the menu item that opens it.
		getDialog().setTitle("\u5173\u4e8e");
		View v = inflater.inflate(R.layout.about, container, false);
		AboutHookUp.hookup(v, getActivity());
		return v;
	}
}
