/*
 * Small working replacement for the colour picker library's panel, which no registry here serves:
 * a view filled with its colour.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {

	public ColorPickerPanelView(Context context) {
		super(context);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		setBackgroundColor(color);
	}
}
