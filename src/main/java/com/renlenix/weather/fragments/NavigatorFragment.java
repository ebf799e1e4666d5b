/*
 * Shows three navigation labels, keeps exactly one highlighted, and reports a click as panel index
 * 0, 1 or 2 to the host activity. The host must implement OnNavigationSelectedListener; onAttach
 * casts it, so the click handlers can use mCallback directly. The overview label is highlighted
 * when the view is created.
 */
package com.renlenix.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.weather.R;

public class NavigatorFragment extends SherlockFragment {
	
	private TextView overviewText;
	private TextView detailedText;
	private TextView extendedText;
	
	/**
	 * Host activity, set in onAttach before any view exists.
	 */
	OnNavigationSelectedListener mCallback;

	public interface OnNavigationSelectedListener {
        public void onPanelSelected(int panelNumber);
    }
	
	public static NavigatorFragment newInstance() {
		NavigatorFragment f = new NavigatorFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_navigator, container, false);

		overviewText = (TextView) v.findViewById(R.id.overview);
		detailedText = (TextView) v.findViewById(R.id.detailed);
		extendedText = (TextView) v.findViewById(R.id.extended);
		
		setBackgroundSelected(overviewText);

		overviewText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told first, then the highlight moves to the clicked label.
				mCallback.onPanelSelected(0);
				setBackgroundSelected(overviewText);
			}
		});

		detailedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPanelSelected(1);
				setBackgroundSelected(detailedText);
			}
		});

		extendedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPanelSelected(2);
				setBackgroundSelected(extendedText);
			}
		});   

		return v;
	}
		
	/**
	 * Resets all three labels to nav_row, then gives v row_highlighted; clicking detailed, for
	 * example, leaves overview and extended plain.
	 */
	private void setBackgroundSelected(TextView v) {
		overviewText.setBackgroundColor(getResources().getColor(R.color.nav_row));
		detailedText.setBackgroundColor(getResources().getColor(R.color.nav_row));
		extendedText.setBackgroundColor(getResources().getColor(R.color.nav_row));
		
		v.setBackgroundColor(getResources().getColor(R.color.row_highlighted));
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        mCallback = (OnNavigationSelectedListener) activity;
	    } catch (ClassCastException e) {
	        // Rethrown with a message naming the activity, so the failure shows which host lacks
	        // the interface.
	        throw new ClassCastException(activity.toString() + " must implement OnNavigationSelectedListener");
	    }
	}
}
