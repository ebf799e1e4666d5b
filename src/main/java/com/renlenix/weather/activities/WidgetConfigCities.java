/*
 * Builds the preview view for a city-style weather widget from fields inherited from
 * WidgetConfigBase, the first current observation and the first four daily forecasts.
 * getWidgetView inflates the layout and styles the background and the edit and refresh spots. It
 * then fills in the current temperature, description, city label and icon, and passes each
 * forecast slot to populateDailyForecast. Every image tint splits a preference color into an
 * opaque RGB filter plus a separate view alpha, so a translucent preference fades the whole image.
 * The cell-count and type overrides report this layout's fixed size and kind.
 */
package com.renlenix.weather.activities;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class WidgetConfigCities extends WidgetConfigBase
{
    private static final String TAG = WidgetConfigCities.class.getName();

    /**
     * Needs at least one observation and four forecasts, because a shorter list makes get throw
     * IndexOutOfBoundsException. The view is inflated with a null parent, so it is returned
     * unattached.
     */
    @Override
    protected View getWidgetView(CurrentConditions currentConditions, ExtendedForecast extendedForecast)
    {
        View result = inflater.inflate(R.layout.widget_cities, null);
        ImageView backgroundImage = (ImageView) result.findViewById(R.id.background_image);
        if(prefHasRoundedCorners)
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_rounded);
        }
        else
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_square);
        }

        // The alpha is dropped from the filter and applied through setAlpha, so the tint itself is
        // opaque and the transparency comes from the preference. For example, 0x80FF0000 gives the
        // filter 0xFFFF0000 and an alpha of 128.
        int bgColor = Color.argb(255, Color.red(prefBgColor), Color.green(prefBgColor), Color.blue(prefBgColor));
        backgroundImage.setColorFilter(bgColor);
        backgroundImage.setAlpha(Color.alpha(prefBgColor));

        ImageView editSpotView = (ImageView) result.findViewById(R.id.edit_spot);
        if(prefShowEditSpot)
        {
            editSpotView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the spot's space in the layout, so turning it off does not shift the
            // neighbouring views.
            editSpotView.setVisibility(View.INVISIBLE);
        }
        // The same opaque-plus-alpha split as the background, reused for every text-colored image
        // below.
        int textColor = Color.argb(255, Color.red(prefTextColor), Color.green(prefTextColor), Color.blue(prefTextColor));
        editSpotView.setColorFilter(textColor);
        editSpotView.setAlpha(Color.alpha(prefTextColor));

        ImageView refreshSpotView = (ImageView) result.findViewById(R.id.refresh_spot);
        if(prefShowRefreshSpot)
        {
            refreshSpotView.setVisibility(View.VISIBLE);
        }
        else
        {
            refreshSpotView.setVisibility(View.INVISIBLE);
        }
        refreshSpotView.setColorFilter(textColor);
        refreshSpotView.setAlpha(Color.alpha(prefTextColor));

        Observation observation = currentConditions.getObservations().get(0);
        TextView nowTemp = (TextView) result.findViewById(R.id.temp_now);
        // The int cast truncates toward zero, so 21.7 shows as "21°" and -3.8 shows as "-3°".
        nowTemp.setText((int)observation.getTemperature().floatValue() + "°");
        nowTemp.setTextColor(prefTextColor);

        ImageView left = (ImageView) result.findViewById(R.id.left);
        left.setColorFilter(textColor);
        left.setAlpha(Color.alpha(prefTextColor));

        ImageView right = (ImageView) result.findViewById(R.id.right);
        right.setColorFilter(textColor);
        right.setAlpha(Color.alpha(prefTextColor));

        if(prefShowArrows)
        {
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unlike the spots, hidden arrows use GONE, so they give up their space.
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        }

        TextView nowDescription = (TextView) result.findViewById(R.id.description_now);
        nowDescription.setText(observation.getDesciption().toUpperCase());
        nowDescription.setTextColor(prefTextColor);

        TextView city = (TextView) result.findViewById(R.id.city);
        city.setText("LONDON");
        city.setTextColor(prefTextColor);

        ImageView nowIcon = (ImageView) result.findViewById(R.id.icon_now);
        ImageLoader.getInstance().displayImage(selectedIconSet.getBitmapUriString(observation.getIcon(), this), nowIcon);
        // Without this preference the icon keeps the icon set's own colors.
        if(prefHasIconColor)
        {
            int iconColor = Color.argb(255, Color.red(prefIconColor), Color.green(prefIconColor), Color.blue(prefIconColor));
            nowIcon.setColorFilter(iconColor);
            nowIcon.setAlpha(Color.alpha(prefIconColor));
        }

        List<Forecast> forecasts = extendedForecast.getForecasts();
        // Slots are filled in list order, so forecasts.get(0) lands in the day1 views.
        populateDailyForecast(forecasts.get(0),
                (TextView) result.findViewById(R.id.day1),
                (TextView) result.findViewById(R.id.temp1),
                (ImageView) result.findViewById(R.id.icon1));

        populateDailyForecast(forecasts.get(1),
                (TextView) result.findViewById(R.id.day2),
                (TextView) result.findViewById(R.id.temp2),
                (ImageView) result.findViewById(R.id.icon2));

        populateDailyForecast(forecasts.get(2),
                (TextView) result.findViewById(R.id.day3),
                (TextView) result.findViewById(R.id.temp3),
                (ImageView) result.findViewById(R.id.icon3));

        populateDailyForecast(forecasts.get(3),
                (TextView) result.findViewById(R.id.day4),
                (TextView) result.findViewById(R.id.temp4),
                (ImageView) result.findViewById(R.id.icon4));

        return result;
    }

    /**
     * Fills one day column with the abbreviated weekday in upper case, the truncated high and low
     * as "high°/low°" (18.9 and 7.2 give "18°/7°"), and the icon that ImageLoader displays from
     * the URI the selected icon set builds for the forecast's icon, tinted when icon color is
     * enabled.
     */
    private void populateDailyForecast(Forecast forecast, TextView dayView, TextView tempView, ImageView iconView)
    {
        dayView.setTextColor(prefTextColor);
        // "EEE" formats the short weekday name in the default locale, so "Mon" becomes "MON" after
        // upper-casing in English.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        String dayString = sdf.format(forecast.getDate());
        dayView.setText(dayString.toUpperCase());
        tempView.setText((int)forecast.getHighTemp().floatValue() + "°/" + (int)forecast.getLowTemp().floatValue() + "°");
        tempView.setTextColor(prefTextColor);
        ImageLoader.getInstance().displayImage(selectedIconSet.getBitmapUriString(forecast.getIcon(), this), iconView);
        if(prefHasIconColor)
        {
            int iconColor = Color.argb(255, Color.red(prefIconColor), Color.green(prefIconColor), Color.blue(prefIconColor));
            iconView.setColorFilter(iconColor);
            iconView.setAlpha(Color.alpha(prefIconColor));
        }
    }

    @Override
    protected int getCellCountWidth()
    {
        // Width in cells: 7 on tablets, otherwise 4.
        return isTablet ? 7 : 4;
    }

    @Override
    protected int getCellCountHeight()
    {
        // Height in cells: 3 on tablets, otherwise 2.
        return isTablet ? 3 : 2;
    }

    @Override
    protected WidgetType getWidgetType()
    {
        return WidgetType.CITIES;
    }
}
