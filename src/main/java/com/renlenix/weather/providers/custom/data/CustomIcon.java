/*
 * Translates the provider's numeric weather codes into the app's Icon values. Each constant
 * carries its code, 1 through 36. A static map built from all constants lets get turn a parsed
 * code into a constant, and getIcon then maps that constant, plus a day flag, onto an Icon.
 * Several provider conditions collapse onto one Icon, and those with no matching artwork fall back
 * to Icon.UNKNOWN.
 */
package com.renlenix.weather.providers.custom.data;

import com.renlenix.weather.data.Icon;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CustomIcon {
    SUNNY_D (1),
    MOSTLY_SUNNY_D (2),
    HAZE_D (3),
    PARTLY_CLOUDY_D (4),
    HIGH_CLOUDS_D (5),
    MOSTLY_CLOUDY_D (6),
    CLOUDY (7),
    FOG (8),
    HEAVY_FOG (9),
    ICY_FOG (10),
    SANDSTORM (11),
    EARLY_FOG_THEN_SUNNY_D (12),
    CLEAR_N (13),
    MOSTLY_CLEAR_N (14),
    PARTLY_CLOUDY_N (15),
    HIGH_CLOUDS_N (16),
    MOSTLY_CLOUDY_N (17),
    DRIZZLE (18),
    RAIN (19),
    HEAVY_RAIN (20),
    FEW_THUNDERSTORMS_D (21),
    THUNDERSTORMS (22),
    HEAVY_THUNDERSTORMS (23),
    HAIL (24),
    TORNADO (25),
    HURRICANE (26),
    FREEZING_RAIN (27),
    MIXTURE_PRECIPITATION (28),
    LIGHT_SNOW (29),
    SNOW (30),
    HEAVY_SNOW (31),
    FLASH_FLOODS (32),
    SHOWERS_D (33),
    SHOWERS_N (34),
    FEW_THUNDERSTORMS_N (35),
    UNKNOWN (36);

    /**
     * Filled by the static block below. This field initializer runs first because it is declared
     * earlier, and all enum constants are constructed before either runs.
     */
    private static final Map<Integer, CustomIcon> lookup = new HashMap<Integer, CustomIcon>();

    static {
        for (CustomIcon i : EnumSet.allOf(CustomIcon.class)) {
            lookup.put(i.getCode(), i);
        }
    }

    /**
     * A null code gives UNKNOWN, but a code with no constant, such as 0 or 37, gives null because
     * the map lookup finds nothing. Example: get(19) returns RAIN.
     */
    public static CustomIcon get(Integer code) {
        return code == null ? UNKNOWN : lookup.get(code);
    }

    private int code;

    private CustomIcon(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * customIcon must be non-null, since switching on a null enum throws NullPointerException. The
     * day flag matters only for conditions with both day and night art. Every constant whose name
     * ends in _D or _N, except HAZE_D, maps to a fixed variant whatever the flag says. Example:
     * getIcon(RAIN, false) gives RAIN_N, while getIcon(SHOWERS_D, false) still gives SHOWERS_D.
     */
    public static Icon getIcon(CustomIcon customIcon, boolean day) {
        Icon icon = Icon.UNKNOWN;

        switch (customIcon) {
            case SUNNY_D:
                icon = Icon.SUNNY_D;
                break;
            case MOSTLY_SUNNY_D:
                icon = Icon.MOSTLY_SUNNY_D;
                break;
            case HAZE_D:
                icon = day ? Icon.HAZE_D : Icon.HAZE_N;
                break;
            case PARTLY_CLOUDY_D:
                icon = Icon.PARTLY_CLOUDY_D;
                break;
            case HIGH_CLOUDS_D:
                // High clouds have no separate icon and share the mostly-cloudy art, as
                // HIGH_CLOUDS_N does below.
                icon = Icon.MOSTLY_CLOUDY_D;
                break;
            case MOSTLY_CLOUDY_D:
                icon = Icon.MOSTLY_CLOUDY_D;
                break;
            case CLOUDY:
                icon = day ? Icon.CLOUDY_D : Icon.CLOUDY_N;
                break;
            case FOG:
                icon = day ? Icon.FOG_D : Icon.FOG_N;
                break;
            case HEAVY_FOG:
                // Heavy fog and icy fog reuse the plain fog icons.
                icon = day ? Icon.FOG_D : Icon.FOG_N;
                break;
            case ICY_FOG:
                icon = day ? Icon.FOG_D : Icon.FOG_N;
                break;
            case SANDSTORM:
                // Sandstorm, tornado and hurricane have no matching Icon and show UNKNOWN.
                icon = Icon.UNKNOWN;
                break;
            case EARLY_FOG_THEN_SUNNY_D:
                // Early fog clearing to sun is shown as partly cloudy by day.
                icon = Icon.PARTLY_CLOUDY_D;
                break;
            case CLEAR_N:
                icon = Icon.CLEAR_N;
                break;
            case MOSTLY_CLEAR_N:
                icon = Icon.MOSTLY_CLEAR_N;
                break;
            case PARTLY_CLOUDY_N:
                icon = Icon.PARTLY_CLOUDY_N;
                break;
            case HIGH_CLOUDS_N:
                icon = Icon.MOSTLY_CLOUDY_N;
                break;
            case MOSTLY_CLOUDY_N:
                icon = Icon.MOSTLY_CLOUDY_N;
                break;
            case DRIZZLE:
                // Drizzle is drawn with the showers icons rather than the rain icons.
                icon = day ? Icon.SHOWERS_D : Icon.SHOWERS_N;
                break;
            case RAIN:
                icon = day ? Icon.RAIN_D : Icon.RAIN_N;
                break;
            case HEAVY_RAIN:
                icon = day ? Icon.RAIN_D : Icon.RAIN_N;
                break;
            case FEW_THUNDERSTORMS_D:
                icon = Icon.THUNDERSTORM_D;
                break;
            case THUNDERSTORMS:
                icon = day ? Icon.THUNDERSTORM_D : Icon.THUNDERSTORM_N;
                break;
            case HEAVY_THUNDERSTORMS:
                icon = day ? Icon.THUNDERSTORM_D : Icon.THUNDERSTORM_N;
                break;
            case HAIL:
                icon = day ? Icon.ICY_D : Icon.ICY_N;
                break;
            case TORNADO:
                icon = Icon.UNKNOWN;
                break;
            case HURRICANE:
                icon = Icon.UNKNOWN;
                break;
            case FREEZING_RAIN:
                icon = day ? Icon.ICY_D : Icon.ICY_N;
                break;
            case MIXTURE_PRECIPITATION:
                icon = day ? Icon.RAIN_SNOW_D : Icon.RAIN_SNOW_N;
                break;
            case LIGHT_SNOW:
                icon = day ? Icon.FLURRIES_D : Icon.FLURRIES_N;
                break;
            case SNOW:
                icon = day ? Icon.SNOW_D : Icon.SNOW_N;
                break;
            case HEAVY_SNOW:
                icon = day ? Icon.SNOW_D : Icon.SNOW_N;
                break;
            case FLASH_FLOODS:
                // Flash floods reuse the rain icons.
                icon = day ? Icon.RAIN_D : Icon.RAIN_N;
                break;
            case SHOWERS_D:
                icon = Icon.SHOWERS_D;
                break;
            case SHOWERS_N:
                icon = Icon.SHOWERS_N;
                break;
            case FEW_THUNDERSTORMS_N:
                icon = Icon.THUNDERSTORM_N;
                break;
            // Reached only by UNKNOWN, since every other constant has its own case.
            default:
                icon = Icon.UNKNOWN;
        }

        return icon;
    }
}
