/*
 * Describes one named icon theme whose Properties map each Icon to a file name and also hold
 * AUTHOR and URL entries, and turns those entries into bitmaps, URI strings or copied file URIs.
 * The custom flag picks the source on every load: a folder on external storage when set, otherwise
 * the APK assets under icons/<name>. Props must be filled and the name set before isValid or any
 * loader runs, since every path is name plus the mapped file name. Equality and hashing use only
 * the name and the custom flag, while sorting uses the name alone.
 */
package com.renlenix.weather.providers.icons;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.renlenix.weather.data.Icon;
import com.renlenix.weather.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class IconSet implements Comparable<IconSet> {
    /**
     * Property keys that isValid requires besides one entry per Icon.
     */
    public static final String URL = "URL";
    public static final String AUTHOR = "AUTHOR";
    private static final String TAG = IconSet.class.getName();

    private String name;
    /**
     * Selection flag for a list UI; equals and hashCode ignore it.
     */
    private boolean checked = false;
    /**
     * Replaced wholesale by setProps, or filled in place through getProps by the manager; holds
     * icon-to-file mappings plus metadata.
     */
    private Properties props = new Properties();

    /**
     * Chooses between the external-storage folder and the bundled assets in every path-building
     * method below.
     */
    private boolean isCustomSet = false;

    public boolean isCustomSet() {
        return isCustomSet;
    }

    public void setCustomSet(boolean isCustomSet) {
        this.isCustomSet = isCustomSet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns false, with a log entry naming the first gap, unless every Icon has a non-empty
     * mapping and the name, AUTHOR and URL are all non-empty.
     */
    public boolean isValid() {
        boolean valid = false;

        // Icons are checked first, so a set that also lacks a name logs only the missing icon.
        for (Icon icon : Icon.values()) {
            String value = props.getProperty(icon.name());
            if (value == null || (value.length() == 0)) {
                LogUtil.e(TAG, "Icon set " + name + " missing " + icon.name());
                return valid;
            }
        }

        // Null and empty strings are treated alike for the name and both metadata keys.
        if (name != null && name.length() != 0) {
            String author = props.getProperty(AUTHOR);
            if (author != null && (author.length() != 0)) {
                String url = props.getProperty(URL);
                if (url != null && (url.length() != 0)) {
                    valid = true;
                } else {
                    LogUtil.e(TAG, "Icon set " + name + ": URL missing");
                }
            } else {
                LogUtil.e(TAG, "Icon set " + name + ": AUTHOR missing");
            }
        } else {
            LogUtil.e(TAG, "Icon set name missing");
        }

        return valid;
    }

    /**
     * Passes size -1, so the loaders skip the bounds pass and decode at full resolution.
     */
    public Bitmap getBitmap(Icon icon, Context c) {
        return isCustomSet ? getBitmapCustom(icon, c, -1) : getBitmapNormal(icon, c, -1);
    }

    /**
     * Builds a URI string without touching storage, so it succeeds even when the mapped file is
     * absent; a missing mapping puts the text "null" in the path.
     */
    public String getBitmapUriString(Icon icon, Context c) {
        String f = props.getProperty(icon.toString());

        String s;
        if (isCustomSet) {
            // Custom sets live in a folder named after the set under this per-package directory;
            // the manager builds the same path.
            String sdCardFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + c.getPackageName() + "/Custom Icon Sets/";
            s = "file:///" + sdCardFolder + name + "/" + f;
        } else {
            // Built-in sets use an assets scheme string pointing into the APK's icons folder.
            s = "assets://icons/" + name + "/" + f;
        }

        return s;
    }

    /**
     * Returns null if the copy fails; on success the Uri points at the private copy, not the
     * source file.
     */
    public Uri getBitmapUri(Icon icon, Context c) {
        Uri s = null;
        try {
            // The copy must finish first because the returned Uri names the file it writes.
            copyBitmap(icon, c);
            File dir = c.getFilesDir();
            // Same file name as copyBitmap derives, so both refer to one file.
            File file = new File(dir, encode(icon + name));
            s = Uri.fromFile(file);
        } catch (IOException ioe) {
            LogUtil.e(TAG, "Unable to get Uri for " + icon, ioe);
        }
        return s;
    }

    /**
     * With size above zero, the file is opened twice: once to read only the dimensions, once to
     * decode with the computed sample size. At zero or below it decodes once at full size. Returns
     * null when the file can't be opened.
     */
    private Bitmap getBitmapCustom(Icon icon, Context c, int size) {
        String path = null;
        Bitmap bm = null;
        FileInputStream is = null;
        FileInputStream is2 = null;
        try {
            String sdCardFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + c.getPackageName() + "/Custom Icon Sets/";
            String f = props.getProperty(icon.toString());
            path = sdCardFolder + name + "/" + f;
            int scaleSize = 1;
            if (size > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                is = new FileInputStream(path);
                BitmapFactory.decodeStream(is, null, options);
                scaleSize = calculateInSampleSize(options, size, size);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scaleSize;
            // A fresh stream is needed because the bounds pass has already consumed the first one.
            is2 = new FileInputStream(path);
            bm = BitmapFactory.decodeStream(is2, null, options);
        } catch (IOException ioe) {
            LogUtil.e(TAG, "Unable to get icon: " + path, ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (Exception e) {
                }
            }
        }
        return bm;
    }

    /**
     * Strips spaces so the icon-plus-set-name string can be used as a file name; for example a set
     * named "My Set" gives "My" and "Set" joined.
     */
    private String encode(String s) {
        s = s.replaceAll(" ", "");
        return s;
    }

    /**
     * Writes the mapped icon into the app's files directory, overwriting any earlier copy with the
     * same name. Any IOException propagates to the caller after all streams are closed.
     */
    private void copyBitmap(Icon icon, Context c) throws IOException {
        FileOutputStream fos = null;
        FileInputStream fis2 = null;
        String fileName = null;
        InputStream in = null;
        try {
            String f = props.getProperty(icon.toString());

            fileName = encode(icon + name);
            // The output file is opened with world-readable mode before the source is opened, so a
            // failed source open still leaves an empty file behind.
            fos = c.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            if (isCustomSet) {
                String sdCardFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + c.getPackageName() + "/Custom Icon Sets/";
                String path = sdCardFolder + name + "/" + f;
                File f2 = new File(path);
                fis2 = new FileInputStream(f2);
                IOUtils.copy(fis2, fos);
            } else {
                AssetManager am = c.getAssets();
                String path = "icons/" + name + "/" + f;
                in = am.open(path);
                IOUtils.copy(in, fos);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Asset-backed twin of getBitmapCustom with the same two-pass scaling.
     */
    private Bitmap getBitmapNormal(Icon icon, Context c, int size) {
        String path = null;
        Bitmap bm = null;
        InputStream is = null;
        InputStream is2 = null;
        try {
            String f = props.getProperty(icon.toString());
            AssetManager am = c.getAssets();
            path = "icons/" + name + "/" + f;
            int scaleSize = 1;
            if (size > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                is = am.open(path);
                BitmapFactory.decodeStream(is, null, options);
                scaleSize = calculateInSampleSize(options, size, size);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scaleSize;
            // Decoding asset streams skips density scaling, so the bitmap keeps the file's pixel
            // size apart from inSampleSize.
            options.inScaled = false;
            is2 = am.open(path);
            bm = BitmapFactory.decodeStream(is2, null, options);
        } catch (IOException ioe) {
            LogUtil.e(TAG, "Unable to get icon: " + path, ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (Exception e) {
                }
            }
        }
        return bm;
    }

    /**
     * Expects options already filled by a bounds-only decode. It halves both dimensions while each
     * half still meets the requested size, adding one to the result per step. For 400x300 with a
     * 100x100 request: 200x150 passes and gives 2, then 75 is below 100, so it returns 2.
     */
    public static int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int inSampleSize = 1;

        // Stops as soon as either halved dimension would drop below its target; if either side is
        // already too small, it returns 1.
        while (true) {
            if ((width_tmp / 2 < reqWidth) || (height_tmp / 2 < reqHeight)) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Orders by name only, so a built-in and a custom set sharing a name compare as 0 while equals
     * says they differ. A null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(IconSet another) {
        return name.compareTo(another.getName());
    }

    /**
     * The constants 1231 and 1237 match Boolean.hashCode for true and false. Changing the name or
     * the flag while the set sits in a hash-based collection strands it there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isCustomSet ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Two sets are equal when their names match and both come from the same source, whatever their
     * props or checked state.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        IconSet other = (IconSet) obj;
        if (isCustomSet != other.isCustomSet) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }
}
