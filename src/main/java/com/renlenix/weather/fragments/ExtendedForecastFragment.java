/*
 * Shows an extended forecast from the fragment arguments as a list and passes tapped row positions
 * to the host activity. onCreate reads the forecast and creates the adapter. onStart and
 * onConfigurationChanged run updateWeather, which applies the current icon set, temperature and
 * wind units, forecasts and timezone, then shows either the list or an error text. The last tapped
 * position is remembered and checked again after each refresh while it fits the adapter's count.
 * The host activity must implement OnExtendedSelectedListener, and clearCheckedItem and
 * setNarrowLayout let it adjust the list from outside.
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
import com.renlenix.weather.fragments.adapters.ExtendedForecastAdapter;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ExtendedForecastFragment extends SherlockListFragment {
    private static final String TAG = DetailedForecastFragment.class.getName();

    public static final String EXTRA_EXTENDED_FORECAST = "extra_extended_forecast";

    private ExtendedForecastAdapter adapter;
    /**
     * -1 stands for no selection, and updateWeather ignores any index outside the adapter's
     * current range.
     */
    private int selectedIndex = -1;

    private TextView errorView;
    /**
     * Looked up from the inflated layout under android.R.id.list, the id a list fragment binds to.
     */
    private ListView listView;

    private ExtendedForecast extendedForecast = null;

    private OnExtendedSelectedListener extendedSelectedListener;

    /**
     * Taken from the tabletLayout resource in onCreate and passed to every adapter this fragment
     * builds.
     */
    private boolean isTablet;

    private ImageLoader imageLoader;

    /**
     * Implemented by the host activity, which receives the position of each tapped row.
     */
    public interface OnExtendedSelectedListener {
        public void onExtendedSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity without the interface fails here at attach time with a message that names
        // it, rather than at the first click.
        try {
            extendedSelectedListener = (OnExtendedSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnExtendedSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.tabletLayout);

        // Needs a non-null arguments bundle. A missing forecast entry yields null, which
        // updateWeather shows as the error text.
        extendedForecast = (ExtendedForecast) getArguments().getSerializable(EXTRA_EXTENDED_FORECAST);

        imageLoader = ImageLoader.getInstance();

        adapter = new ExtendedForecastAdapter(isTablet);
        // The adapter is attached before any view exists and is filled later by updateWeather.
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.extended_forecast, container, false);
        errorView = (TextView) v.findViewById(R.id.error);
        listView = (ListView) v.findViewById(android.R.id.list);

        // Both views start hidden, so neither shows until updateWeather has checked the data.
        listView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start refreshes the list, so unit or icon set changes made elsewhere appear when
        // the fragment becomes visible again.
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

    /**
     * Private, so only onStart and onConfigurationChanged refresh the list.
     */
    private void updateWeather() {
        final Context c = getActivity();
        final IconSet iconSet = IconSetManager.getCurrentIconSet(c);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // If the preference is absent, the default equals the comparison literal below, so Celsius
        // is assumed.
        final String temperatureUnits = prefs.getString("com_renlenix_weather_temperature_units",
                "\u6444\u6c0f\u5ea6");
        final boolean isCelsius = temperatureUnits.equals("\u6444\u6c0f\u5ea6");
        final String windSpeedUnitsString = prefs.getString("com_renlenix_weather_windspeed_units", WindSpeedUnits.KMPH.toString());
        // Throws IllegalArgumentException when the stored value matches no WindSpeedUnits
        // constant. When the preference is absent, the name of KMPH is used.
        final WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);

        boolean showingSomeData = false;

        // Null and empty forecasts both leave the adapter as it was and lead to the error branch.
        if ((extendedForecast != null)  && (extendedForecast.getForecasts().size() > 0)) {
            showingSomeData = true;
            adapter.setIconSet(iconSet);
            adapter.setUseCelsius(isCelsius);
            adapter.setWindSpeedUnits(windSpeedUnits);
            adapter.setForecasts(extendedForecast.getForecasts());
            adapter.setTimezone(extendedForecast.getTimezone());
            adapter.notifyDataSetChanged();
        }

        if (!showingSomeData) {
            getListView().setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        // For example, an earlier tap on row 5 is checked again when the adapter holds 6 or more
        // rows. With fewer rows nothing is checked, though the index is kept.
        if ((selectedIndex >= 0) && (selectedIndex < adapter.getCount())) {
            getListView().setItemChecked(selectedIndex, true);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // The host is notified before the position is stored for later refreshes.
        extendedSelectedListener.onExtendedSelected(position);
        selectedIndex = position;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A fresh adapter built with only the tablet flag replaces the old one, and updateWeather
        // repopulates it straight away.
        adapter = new ExtendedForecastAdapter(isTablet);
        setListAdapter(adapter);
        updateWeather();
    }

    /**
     * Creates a new instance of the {@link ExtendedForecastFragment}
     * 
     * @param args
     *            The initialization arguments (see {@link Bundle}).
     * @return The new initialized {@link ExtendedForecastFragment}.
     */
    public static ExtendedForecastFragment newInstance(final Bundle args) {
        final ExtendedForecastFragment f = new ExtendedForecastFragment();
        // The bundle should hold the forecast under EXTRA_EXTENDED_FORECAST.
        f.setArguments(args);
        return f;
    }

    public void clearCheckedItem() {
        // The row is unchecked only when the index is in range, yet the selection is always
        // cleared to -1 afterwards.
        if ((selectedIndex >= 0) && (selectedIndex < adapter.getCount())) {
            getListView().setItemChecked(selectedIndex, false);
            adapter.notifyDataSetChanged();
        }

        selectedIndex = -1;
    }

    public void setNarrowLayout(final boolean narrowLayout) {
        // Before onCreate there is no adapter, so the flag is dropped.
        if (adapter != null) {
            adapter.setNarrowLayout(narrowLayout);
        }
    }
}
