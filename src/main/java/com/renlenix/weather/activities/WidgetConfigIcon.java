/*
 * Builds the preview view for a single-icon weather widget from fields inherited from
 * WidgetConfigBase and the first current observation. getWidgetView styles the background and the
 * edit and refresh spots, then loads the observation's icon from the selected icon set. It can
 * also show the temperature beside the icon together with a spacer. The size overrides give 2 by 2
 * cells on tablets and 1 by 1 otherwise.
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
import com.nostra13.universalimageloader.core.ImageLoader;

public class WidgetConfigIcon extends WidgetConfigBase
{
    private static final String TAG = WidgetConfigIcon.class.getName();

    /**
     * Needs at least one observation, because get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    @Override
    protected View getWidgetView(CurrentConditions currentConditions, ExtendedForecast extendedForecast)
    {
        View result = inflater.inflate(R.layout.widget_icon, null);
        ImageView backgroundImage = (ImageView) result.findViewById(R.id.background_image);
        if(prefHasRoundedCorners)
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_rounded);
        }
        else
        {
            backgroundImage.setImageResource(R.drawable.widget_bg_square);
        }

        // An opaque RGB filter plus a separate view alpha, so a translucent background preference
        // fades the whole image.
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
            // INVISIBLE keeps the spot's layout space when it is turned off.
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
        ImageView icon = (ImageView) result.findViewById(R.id.icon);
        ImageLoader.getInstance().displayImage(selectedIconSet.getBitmapUriString(observation.getIcon(), this), icon);

        // Only tints when icon color is enabled, otherwise the icon set's colors are kept.
        if(prefHasIconColor)
        {
            int iconColor = Color.argb(255, Color.red(prefIconColor), Color.green(prefIconColor), Color.blue(prefIconColor));
            icon.setColorFilter(iconColor);
            icon.setAlpha(Color.alpha(prefIconColor));
        }

        TextView iconSpacer = (TextView) result.findViewById(R.id.icon_spacer);
        TextView text = (TextView) result.findViewById(R.id.temp);
        // The text and the spacer are shown or removed together. When current conditions are off,
        // both are GONE and the icon stands alone.
        if(prefShowCurrentConditions)
        {
            text.setTextColor(prefTextColor);
            // Here the temperature is concatenated without an int cast, so the value's own string
            // form appears, for example a Float 21.7 gives "21.7°".
            text.setText(observation.getTemperature() + "°");
            iconSpacer.setVisibility(View.VISIBLE);
        }
        else
        {
            text.setVisibility(View.GONE);
            iconSpacer.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    protected int getCellCountWidth()
    {
        // Width in cells: 2 on tablets, otherwise 1.
        return isTablet ? 2 : 1;
    }

    @Override
    protected int getCellCountHeight()
    {
        return isTablet ? 2 : 1;
    }

    @Override
    protected WidgetType getWidgetType()
    {
        return WidgetType.ICON;
    }
}
