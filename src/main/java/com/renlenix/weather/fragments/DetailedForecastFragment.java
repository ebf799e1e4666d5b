/*
 * Shows a detailed forecast, passed in the fragment arguments as a Serializable, as a checkable
 * list and reports row taps to the hosting activity. onCreate reads the forecast and builds the
 * adapter. onStart and onConfigurationChanged call updateWeather, which loads the icon set and
 * unit preferences into the adapter and switches between the list and an error text. The tapped
 * row index is kept across refreshes and checked again while it is still in range, and
 * clearCheckedItem resets it. The host activity must implement OnDetailSelectedListener, and
 * newInstance is the way to supply the arguments.
 */
package com.renlenix.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renlenix.weather.R;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.fragments.adapters.DetailedForecastAdapter;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;

public class DetailedForecastFragment extends SherlockListFragment {
    private static final String TAG = DetailedForecastFragment.class.getName();

    public static final String EXTRA_DETAILED_FORECAST = "extra_detailed_forecast";

    private DetailedForecastAdapter adapter;
    /**
     * -1 means no row is selected, and any value outside 0 to count-1 is ignored when the check is
     * restored.
     */
    private int selectedIndex = -1;

    private TextView errorView;

    private DetailedForecast detailedForecast = null;

    private OnDetailSelectedListener detailSelectedListener;

    /**
     * Read from the tabletLayout boolean resource in onCreate and reused each time the adapter is
     * rebuilt.
     */
    private boolean isTablet;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new adapter gets only the tablet flag, and updateWeather then refills it with the
        // icon set, units, forecasts and timezone.
        adapter = new DetailedForecastAdapter(isTablet);
        setListAdapter(adapter);
        updateWeather();
    }

    public interface OnDetailSelectedListener {
        public void onDetailSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast fails as soon as the fragment attaches to an activity that lacks the interface.
        // It is rethrown with the activity's description, so the error shows up before any click.
        try {
            detailSelectedListener = (OnDetailSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDetailSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.tabletLayout);

        adapter = new DetailedForecastAdapter(isTablet);
        setListAdapter(adapter);
        // getArguments must be non-null, as newInstance ensures when given a bundle. A null
        // forecast here is later treated as no data.
        detailedForecast = (DetailedForecast) getArguments().getSerializable(EXTRA_DETAILED_FORECAST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detailed_forecast, container, false);
        errorView = (TextView) v.findViewById(R.id.error);
        // Stays hidden until updateWeather decides which of the list or this error text to show.
        errorView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start after the view exists, so preference changes made while the fragment
        // was stopped are picked up here.
        updateWeather();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void updateWeather() {
        Context c = getActivity();
        IconSet iconSet = IconSetManager.getCurrentIconSet(c);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // A missing preference falls back to the same literal it is compared against on the next
        // line, so isCelsius defaults to true.
        String temperatureUnits = prefs.getString("com_renlenix_weather_temperature_units", "\u6444\u6c0f\u5ea6");
        boolean isCelsius = temperatureUnits.equals("\u6444\u6c0f\u5ea6");
        String windSpeedUnitsString = prefs.getString("com_renlenix_weather_windspeed_units", WindSpeedUnits.KMPH.toString());
        // valueOf throws IllegalArgumentException if the stored text names no WindSpeedUnits
        // constant. The default is the name of KMPH.
        WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);

        boolean showingSomeData = false;
        // A null forecast and an empty list both count as no data, and in that case the adapter
        // keeps whatever it already held.
        if ((detailedForecast != null) && (detailedForecast.getForecasts().size() > 0)) {
            showingSomeData = true;
            adapter.setIconSet(iconSet);
            adapter.setUseCelsius(isCelsius);
            adapter.setWindSpeedUnits(windSpeedUnits);
            adapter.setForecasts(detailedForecast.getForecasts());
            adapter.setTimezone(detailedForecast.getTimezone());
            adapter.notifyDataSetChanged();
        }

        if (!showingSomeData) {
            getListView().setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        // For example, selectedIndex 3 with 10 rows checks row 3 again, while with only 2 rows
        // nothing is checked but selectedIndex stays 3.
        if ((selectedIndex >= 0) && (selectedIndex < adapter.getCount())) {
            getListView().setItemChecked(selectedIndex, true);
        }
    }

    public void clearCheckedItem() {
        // The row is unchecked only when the index is in range, but selectedIndex is reset to -1
        // in every case.
        if ((selectedIndex >= 0) && (selectedIndex < adapter.getCount())) {
            getListView().setItemChecked(selectedIndex, false);
            adapter.notifyDataSetChanged();
        }
        selectedIndex = -1;
    }

    public void setNarrowLayout(boolean narrowLayout) {
        // The adapter is null until onCreate, so calls made before that are dropped.
        if (adapter != null) {
            adapter.setNarrowLayout(narrowLayout);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The listener is told first, and the index is then stored for later refreshes.
        detailSelectedListener.onDetailSelected(position);
        selectedIndex = position;
    }

    /**
     * Creates a new instance of the {@link com.renlenix.weather.fragments.DetailedForecastFragment}
     * 
     * @param args
     *            The initialization arguments (see {@link Bundle}).
     * @return The new initialized {@link com.renlenix.weather.fragments.DetailedForecastFragment}.
     */
    public static DetailedForecastFragment newInstance(Bundle args) {
        // The bundle should carry the forecast under EXTRA_DETAILED_FORECAST, which onCreate
        // reads.
        DetailedForecastFragment f = new DetailedForecastFragment();
        f.setArguments(args);
        return f;
    }
}
