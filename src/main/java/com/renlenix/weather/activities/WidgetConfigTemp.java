/*
 * Builds the preview view for a one-cell widget that shows only the current temperature, from
 * fields inherited from WidgetConfigBase and the first current observation. getWidgetView tints
 * the background the layout already has and styles the edit and refresh spots. It then writes the
 * truncated temperature in the text color, adding a degree sign and sign-aligned padding when
 * degrees are enabled. Both size overrides return 1 whether or not the device is a tablet.
 */
package com.renlenix.weather.activities;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Observation;

public class WidgetConfigTemp extends WidgetConfigBase
{
    private static final String TAG = WidgetConfigTemp.class.getName();

    /**
     * Needs at least one observation, because get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    @Override
    protected View getWidgetView(CurrentConditions currentConditions, ExtendedForecast extendedForecast)
    {
        View result = inflater.inflate(R.layout.widget_temp, null);
        ImageView backgroundImage = (ImageView) result.findViewById(R.id.background_image);

        // The filter is opaque and the preference alpha is applied separately. For example,
        // 0xCC202020 gives the filter 0xFF202020 and an alpha of 204.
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
            // INVISIBLE keeps the spot's space in this small layout when it is turned off.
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

        Observation observation = currentConditions.getObservations().get(0);
        TextView currentTempView = (TextView) result.findViewById(R.id.temp);
        currentTempView.setTextColor(prefTextColor);
        // The int cast truncates toward zero, so 7.9 becomes "7", -2.6 becomes "-2" and -0.4
        // becomes "0" with no minus.
        String temp = String.valueOf((int) observation.getTemperature().floatValue());
        // When degrees are off, the bare number is shown with no padding and no degree sign.
        if(prefShowDegrees)
        {
            // Non-negative values get a leading space so that their width matches a value with a
            // minus sign: 5 becomes " 5°" while -5 becomes "-5°".
            if(temp.startsWith("-"))
            {
                temp = temp + "°";
            }
            else
            {
                temp = " " + temp + "°";
            }
        }
        currentTempView.setText(temp);
        return result;
    }

    @Override
    protected int getCellCountWidth()
    {
        // A fixed single cell regardless of isTablet.
        return 1;
    }

    @Override
    protected int getCellCountHeight()
    {
        return 1;
    }

    @Override
    protected WidgetType getWidgetType()
    {
        return WidgetType.TEMP;
    }
}
