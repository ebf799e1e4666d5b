/*
 * Builds the preview view for a five-day forecast widget from fields inherited from
 * WidgetConfigBase and the first five entries of the extended forecast. getWidgetView inflates the
 * layout and styles the background and the edit and refresh spots. It then decides whether a
 * spacer next to those spots stays visible, and fills five day columns through
 * populateDailyForecast. Tints use an opaque RGB filter plus a separate view alpha taken from the
 * preference color. The size overrides give 6 by 2 cells on tablets and 4 by 1 otherwise.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class WidgetConfigForecast extends WidgetConfigBase
{
    private static final String TAG = WidgetConfigForecast.class.getName();

    /**
     * Needs at least five forecasts, because a shorter list makes forecasts.get throw
     * IndexOutOfBoundsException. The view is inflated with a null parent, so it is returned
     * unattached.
     */
    @Override
    protected View getWidgetView(CurrentConditions currentConditions, ExtendedForecast extendedForecast)
    {
        View result = inflater.inflate(R.layout.widget_forecast, null);
        ImageView backgroundImage = (ImageView) result.findViewById(R.id.background_image);
        if(prefHasRoundedCorners)
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_rounded);
        }
        else
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_square);
        }

        // The filter is forced opaque and the preference's own alpha goes to setAlpha. For
        // example, 0x40000000 tints black and sets the alpha to 64.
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
            // INVISIBLE keeps the spot's space, so the other views stay in place whichever spots
            // are enabled.
            editSpotView.setVisibility(View.INVISIBLE);
        }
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

        TextView editSpotSpacer = (TextView) result.findViewById(R.id.edit_spot_spacer);
        // The spacer stays only while at least one spot is shown. With both spots off it becomes
        // GONE and takes no space.
        if(prefShowEditSpot || prefShowRefreshSpot)
        {
            editSpotSpacer.setVisibility(View.VISIBLE);
        }
        else
        {
            editSpotSpacer.setVisibility(View.GONE);
        }

        List<Forecast> forecasts = extendedForecast.getForecasts();
        // Index and id suffix match here, so forecasts.get(0) goes to day0 through get(4) to day4.
        populateDailyForecast(forecasts.get(0),
                (TextView) result.findViewById(R.id.day0),
                (TextView) result.findViewById(R.id.temp0),
                (ImageView) result.findViewById(R.id.icon0));

        populateDailyForecast(forecasts.get(1),
                (TextView) result.findViewById(R.id.day1),
                (TextView) result.findViewById(R.id.temp1),
                (ImageView) result.findViewById(R.id.icon1));

        populateDailyForecast(forecasts.get(2),
                (TextView) result.findViewById(R.id.day2),
                (TextView) result.findViewById(R.id.temp2),
                (ImageView) result.findViewById(R.id.icon2));

        populateDailyForecast(forecasts.get(3),
                (TextView) result.findViewById(R.id.day3),
                (TextView) result.findViewById(R.id.temp3),
                (ImageView) result.findViewById(R.id.icon3));

        populateDailyForecast(forecasts.get(4),
                (TextView) result.findViewById(R.id.day4),
                (TextView) result.findViewById(R.id.temp4),
                (ImageView) result.findViewById(R.id.icon4));

        return result;
    }

    /**
     * Fills one column with the upper-cased short weekday in the default locale, "high°/low°" with
     * both temperatures truncated toward zero (for example 12.6 and -1.4 give "12°/-1°"), and the
     * icon that ImageLoader shows from the selected icon set's URI for the forecast's icon.
     */
    private void populateDailyForecast(Forecast forecast, TextView dayView, TextView tempView, ImageView iconView)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        String dayString = sdf.format(forecast.getDate());
        dayView.setText(dayString.toUpperCase());
        dayView.setTextColor(prefTextColor);
        tempView.setText((int)forecast.getHighTemp().floatValue() + "°/" + (int)forecast.getLowTemp().floatValue() + "°");
        tempView.setTextColor(prefTextColor);
        ImageLoader.getInstance().displayImage(selectedIconSet.getBitmapUriString(forecast.getIcon(), this), iconView);
        // The tint is applied only when icon color is enabled, otherwise the icon keeps the icon
        // set's own colors.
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
        // Width in cells: 6 on tablets, otherwise 4.
        return isTablet ? 6 : 4;
    }

    @Override
    protected int getCellCountHeight()
    {
        // Height in cells: 2 on tablets, otherwise 1.
        return isTablet ? 2 : 1;
    }

    @Override
    protected WidgetType getWidgetType()
    {
        return WidgetType.FORECAST;
    }
}
