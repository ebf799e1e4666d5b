/*
 * Bundles an icon set, an icon and a pixel size into a value object for keyed lookups. It offers a
 * string key and equals/hashCode built from all three fields.
 */
package com.renlenix.weather.providers.icons;

import com.renlenix.weather.data.Icon;

public class SpecificIcon {
    private IconSet iconSet;
    private Icon icon;
    private int size;

    public SpecificIcon(IconSet iconSet, Icon icon, int size) {
        this.iconSet = iconSet;
        this.icon = icon;
        this.size = size;
    }

    /**
     * Concatenates without separators and omits the custom flag, so a built-in and a custom set
     * with the same name give the same key even though equals tells them apart.
     */
    public String getKey() {
        return iconSet.getName() + icon.toString() + size;
    }

    public IconSet getIconSet() {
        return iconSet;
    }

    public void setIconSet(IconSet iconSet) {
        this.iconSet = iconSet;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * All three fields are mutable, so changing one while the object is a key in a hash collection
     * makes it unreachable there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((iconSet == null) ? 0 : iconSet.hashCode());
        result = prime * result + size;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SpecificIcon other = (SpecificIcon) obj;
        // Icon is compared by reference, which holds for enum constants.
        if (icon != other.icon) return false;
        if (iconSet == null) {
            if (other.iconSet != null) return false;
        } else if (!iconSet.equals(other.iconSet)) return false;
        if (size != other.size) return false;
        return true;
    }
}
