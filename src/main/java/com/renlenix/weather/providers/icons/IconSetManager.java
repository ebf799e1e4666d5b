/*
 * Finds icon sets in two places, folders under the APK's icons assets and folders in a per-package
 * directory on external storage, and loads each through its map.txt into an IconSet. A set is
 * returned only if isValid passes. Lookups by name and by the stored preference try assets first
 * and then the custom folder. The current-set lookup then falls back to a fixed default name.
 */
package com.renlenix.weather.providers.icons;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renlenix.weather.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class IconSetManager {
    private static final String TAG = IconSetManager.class.getSimpleName();

    /**
     * Marks as checked the set whose folder name equals the saved preference, and returns the list
     * sorted by name. An IOException from any asset folder, for example one without a map.txt,
     * ends the whole scan, skipping later folders and all custom sets; the sets read so far are
     * still sorted and returned.
     */
    public static List<IconSet> getInstalledIconSets(Context c) {
        List<IconSet> sets = new ArrayList<IconSet>();

        try {
            String currentIconSet = PreferenceManager.getDefaultSharedPreferences(c).getString("com_renlenix_weather_icon_set_name", "Climacons Light");

            AssetManager am = c.getAssets();

            String[] fileNames = am.list("icons");

            for (String name : fileNames) {
                IconSet is = readSetNormal(am, name);
                if (is != null) {
                    is.setChecked(name.equals(currentIconSet));
                    sets.add(is);
                }
            }

            String sdCardFolder = getCustomIconsPath(c);
            File file = new File(sdCardFolder);
            // listFiles returns null when the directory is missing or unreadable, which leaves
            // only the asset sets.
            File files[] = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isDirectory()) {
                        String name = f.getName();
                        IconSet is = readSetCustom(f);
                        if (is != null) {
                            is.setChecked(name.equals(currentIconSet));
                            sets.add(is);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to get installed icon sets", e);
        }

        Collections.sort(sets);

        return sets;
    }

    private static String getCustomIconsPath(Context c) {
        String sdCardFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + c.getPackageName() + "/Custom Icon Sets/";
        return sdCardFolder;
    }

    /**
     * Returns null when map.txt is missing or unreadable or the set fails isValid. The folder name
     * becomes the set name, so the preference must match it exactly.
     */
    private static IconSet readSetCustom(File f) {
        try {
            IconSet is = new IconSet();
            String name = f.getName();
            is.setName(name);
            is.setCustomSet(true);
            File map = new File(f.getPath() + "/map.txt");
            FileInputStream fis = new FileInputStream(map);
            Properties props = new Properties();
            try {
                // Properties.load on a byte stream reads ISO 8859-1, so non-Latin file names in
                // map.txt must use escapes.
                props.load(fis);
            } finally {
                fis.close();
            }
            is.getProps().putAll(props);
            if (is.isValid()) {
                return is;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to read icon set for " + f.getName(), e);
        }
        return null;
    }

    /**
     * Unlike readSetCustom, this lets IOException escape so callers choose how to log it, but it
     * still returns null for an invalid set.
     */
    private static IconSet readSetNormal(AssetManager am, String name) throws IOException {
        IconSet is = new IconSet();
        is.setName(name);
        InputStream in = am.open("icons/" + name + "/map.txt");
        Properties props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }
        is.getProps().putAll(props);
        if (!is.isValid()) {
            is = null;
        }
        return is;
    }

    /**
     * Assets win on a name clash, so a custom folder named like a built-in set is never returned
     * here. Returns null if neither source yields a valid set.
     */
    public static IconSet getIconSet(String name, Context c) {
        IconSet is = getIconSetNormal(name, c);
        if (is == null) {
            is = getIconSetCustom(name, c);
        }
        return is;
    }

    private static IconSet getIconSetNormal(String name, Context c) {
        IconSet set = null;
        try {
            AssetManager am = c.getAssets();
            set = readSetNormal(am, name);
        } catch (IOException e) {
            LogUtil.i(TAG, "Unable to get icon set: " + name);
        }
        return set;
    }

    private static IconSet getIconSetCustom(String name, Context c) {
        File f = new File(getCustomIconsPath(c) + name);
        return readSetCustom(f);
    }

    /**
     * Tries the preferred name as a built-in set, then as a custom set, then the fixed default
     * name through getIconSet. It still returns null if that default is also absent or invalid.
     */
    public static IconSet getCurrentIconSet(Context c) {
        IconSet iconSet = getCurrentIconSetNormal(c);
        if (iconSet == null) {
            iconSet = getCurrentIconSetCustom(c);
        }
        if (iconSet == null) {
            iconSet = getIconSet("Climacons Light", c);
        }
        return iconSet;
    }

    private static IconSet getCurrentIconSetNormal(Context c) {
        IconSet set = null;
        try {
            String currentIconSet = PreferenceManager.getDefaultSharedPreferences(c).getString("com_renlenix_weather_icon_set_name", "Climacons Light");

            AssetManager am = c.getAssets();

            set = readSetNormal(am, currentIconSet);
        } catch (IOException e) {
            LogUtil.i(TAG, "Unable to get current icon set");
        }
        return set;
    }

    private static IconSet getCurrentIconSetCustom(Context c) {
        String currentIconSet = PreferenceManager.getDefaultSharedPreferences(c).getString("com_renlenix_weather_icon_set_name", "Climacons Light");

        File f = new File(getCustomIconsPath(c) + currentIconSet);

        return readSetCustom(f);
    }
}
