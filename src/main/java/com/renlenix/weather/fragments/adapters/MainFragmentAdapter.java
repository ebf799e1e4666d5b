/*
 * Feeds a three-page pager: page 0 shows the detailed forecast, page 1 the current conditions
 * together with the extended forecast, and page 2 the extended forecast alone. The constructor
 * stores the three data objects. getItem wraps them as Serializable bundle arguments for a freshly
 * created fragment, and getPageTitle labels the same positions. getItemPosition forces the pager
 * to rebuild its pages whenever it is told the data changed.
 */
package com.renlenix.weather.fragments.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renlenix.weather.fragments.DetailedForecastFragment;
import com.renlenix.weather.fragments.ExtendedForecastFragment;
import com.renlenix.weather.fragments.OverviewFragment;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {
    private CurrentConditions currentConditions;
    private ExtendedForecast extendedForecast;
    private DetailedForecast detailedForecast;

    public MainFragmentAdapter(FragmentManager fm, CurrentConditions currentConditions, ExtendedForecast extendedForecast, DetailedForecast detailedForecast) {
        super(fm);
        this.currentConditions = currentConditions;
        this.extendedForecast = extendedForecast;
        this.detailedForecast = detailedForecast;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Positions outside 0 to 2 fall through and return null; getCount keeps the pager from
        // asking for them.
        switch (position) {
            case 0:
                Bundle args0 = new Bundle();
                // The key strings are the only link between these arguments and whatever reads
                // them, so they must stay in step on both sides.
                args0.putSerializable("extra_detailed_forecast", detailedForecast);
                fragment = DetailedForecastFragment.newInstance(args0);
                break;
            case 1:
                Bundle args1 = new Bundle();
                args1.putSerializable("extra_current_conditions", currentConditions);
                args1.putSerializable("extra_extended_forecast", extendedForecast);
                fragment = OverviewFragment.newInstance(args1);
                break;
            case 2:
                Bundle args2 = new Bundle();
                args2.putSerializable("extra_extended_forecast", extendedForecast);
                fragment = ExtendedForecastFragment.newInstance(args2);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        switch (position) {
            case 0: title = "48 小时"; break;
            case 1: title = "当前"; break;
            case 2: title = "15 天"; break;
        }

        return title;
    }

    @Override
    public int getItemPosition(Object item) {
        // POSITION_NONE marks every existing page as gone, so a notifyDataSetChanged call destroys
        // and recreates all three fragments instead of keeping the old ones.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
