/*
 * Lists the icon sets installed on the device, each with a radio button, its author and URL, and
 * five sample icons. The sets are loaded once in onCreate from IconSetManager. The checked flag
 * lives on each IconSet object, and the adapter only mirrors it when it draws a row. A radio tap
 * moves the checked flag to that row, writes the set's name to default SharedPreferences and
 * redraws the list, so the previous choice unchecks. Icon images are loaded by Universal Image
 * Loader from URI strings that each set builds.
 */
package com.renlenix.weather.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renlenix.weather.R;
import com.renlenix.weather.data.Icon;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one installed icon set. The choice is stored by name under
 * "com_renlenix_weather_icon_set_name".
 */
public class IconsFragment extends SherlockListFragment {
    private static final String TAG = IconsFragment.class.getName();

    /**
     * Replaced in onCreate before the adapter is attached. Until then the empty list keeps
     * getCount at zero.
     */
    private List<IconSet> iconSets = new ArrayList<IconSet>();
    private IconSetsAdapter adapter;

    private ImageLoader imageLoader;

    private SharedPreferences prefs;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        imageLoader = ImageLoader.getInstance();

        adapter = new IconSetsAdapter();
        // The adapter reads iconSets through the fragment field at draw time, so assigning the
        // list after building the adapter still works.
        iconSets = IconSetManager.getInstalledIconSets(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.icon_sets, container, false);
        return v;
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
     * Leaves exactly one set checked when position is in range. For example, with 3 sets and
     * position 1 the flags become false, true, false. An out-of-range position unchecks all of
     * them.
     */
    private void setCheckedPosition(final int position) {
        for (int i = 0; i < iconSets.size(); i++) {
            final IconSet is = iconSets.get(i);
            is.setChecked(i == position);
        }
    }

    /**
     * Creates a new instance of the {@link com.renlenix.weather.fragments.IconsFragment}
     * 
     * @return The new initialized {@link com.renlenix.weather.fragments.IconsFragment}.
     */
    public static IconsFragment newInstance() {
        // No arguments are needed, since onCreate loads everything from IconSetManager and
        // preferences.
        final IconsFragment f = new IconsFragment();
        return f;
    }

    /**
     * A non-static inner class, so it reads the fragment's iconSets, prefs and imageLoader
     * directly.
     */
    private class IconSetsAdapter extends BaseAdapter {
        /**
         * Taken from the parent's context on the first getView and reused for later rows.
         */
        private LayoutInflater inflater;

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            final IconSet iconSet = iconSets.get(position);
            final Context c = getActivity();

            IconSetsViewHolder viewHolder;
            if (inflater == null) {
                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // A newly inflated row gets a holder with its child views looked up once and stored as
            // the tag. Recycled rows reuse that holder.
            if (v == null) {
                v = inflater.inflate(R.layout.icon_set_row, parent, false);

                viewHolder = new IconSetsViewHolder();
                viewHolder.rb = (RadioButton) v.findViewById(R.id.check);
                viewHolder.nameView = (TextView) v.findViewById(R.id.name);
                viewHolder.authorView = (TextView) v.findViewById(R.id.author);
                viewHolder.urlView = (TextView) v.findViewById(R.id.url);
                viewHolder.sunnyView = (ImageView) v.findViewById(R.id.icon_sun);
                viewHolder.cloudView = (ImageView) v.findViewById(R.id.icon_cloud);
                viewHolder.moonView = (ImageView) v.findViewById(R.id.icon_moon);
                viewHolder.rainView = (ImageView) v.findViewById(R.id.icon_rain);
                viewHolder.stormsView = (ImageView) v.findViewById(R.id.icon_storms);
                viewHolder.bottomLineView = v.findViewById(R.id.bottom_line);
                v.setTag(viewHolder);
            } else {
                viewHolder = (IconSetsViewHolder) v.getTag();
            }

            // Set from the model on every bind, because a recycled row would otherwise keep the
            // previous row's radio state.
            viewHolder.rb.setChecked(iconSet.isChecked());
            // Each bind installs a new listener that captures this row's position and IconSet,
            // which replaces the listener left from whatever row the view showed before.
            viewHolder.rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.i(TAG, "position " + position + " clicked");
                    setCheckedPosition(position);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com_renlenix_weather_icon_set_name", iconSet.getName());
                    // commit writes synchronously, so the new name is stored before the list
                    // redraws.
                    editor.commit();

                    // Redraws every row so each radio button shows its set's new checked flag.
                    IconSetsAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.nameView.setText(iconSet.getName());
            // The AUTHOR and URL props are cast to String, which throws ClassCastException if a
            // set stores another type.
            viewHolder.authorView.setText((String) iconSet.getProps().get("AUTHOR"));
            viewHolder.urlView.setText((String) iconSet.getProps().get("URL"));

            // Each call passes an image URI string built by the set for the given Icon constant,
            // and the loader fills the view with that image.
            imageLoader.displayImage(iconSet.getBitmapUriString(Icon.SUNNY_D, c), viewHolder.sunnyView);
            imageLoader.displayImage(iconSet.getBitmapUriString(Icon.MOSTLY_CLOUDY_D, c), viewHolder.cloudView);
            imageLoader.displayImage(iconSet.getBitmapUriString(Icon.CLEAR_N, c), viewHolder.moonView);
            imageLoader.displayImage(iconSet.getBitmapUriString(Icon.RAIN_D, c), viewHolder.rainView);
            imageLoader.displayImage(iconSet.getBitmapUriString(Icon.THUNDERSTORM_D, c), viewHolder.stormsView);

            // The last row hides its divider. For example, with 4 sets that is position 3.
            // INVISIBLE keeps the row's height unchanged.
            if (position == getCount() - 1) {
                viewHolder.bottomLineView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.bottomLineView.setVisibility(View.VISIBLE);
            }

            return v;
        }

        @Override
        public int getCount() {
            return iconSets.size();
        }

        @Override
        public Object getItem(final int position) {
            return iconSets.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the id, so ids are not stable if the list changes.
            return position;
        }
    }

    /**
     * Static and holding plain view references, so it can be kept as a row tag.
     */
    static class IconSetsViewHolder {
        RadioButton rb;
        TextView nameView;
        TextView authorView;
        TextView urlView;
        ImageView sunnyView;
        ImageView cloudView;
        ImageView moonView;
        ImageView rainView;
        ImageView stormsView;
        View bottomLineView;
    }
}
