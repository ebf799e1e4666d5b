/*
 * Small working replacement for the colour picker library's dialog, which no registry here
 * serves: sliders for alpha, red, green and blue, an optional hex field, a preview panel, and OK,
 * which reports the colour to the listener.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Four plain sliders for alpha, red, green and blue stand in for the library's
	 * saturation-value square with its hue and alpha bars.
	 */
	private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue
	private final EditText hexField;
	private final ColorPickerPanelView preview;
	private OnColorChangedListener listener;
	private boolean updating;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		setTitle("Color");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		// One preview panel here; the library's dialog shows the old and the new colour in two
		// panels.
		preview = new ColorPickerPanelView(context);
		layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));

		SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!updating) {
					show(getColor(), true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(barListener);
			layout.addView(bars[i]);
		}

		hexField = new EditText(context);
		hexField.setVisibility(View.GONE);
		hexField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!updating) {
					try {
						show(Color.parseColor(s.toString()), false);
					} catch (IllegalArgumentException e) {
						// not a colour yet
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		layout.addView(hexField);

		Button ok = new Button(context);
		ok.setText("OK");
		// OK reports the colour here; in the library, tapping the new-colour panel does that and
		// closes the dialog.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onColorChanged(getColor());
				}
				dismiss();
			}
		});
		layout.addView(ok);

		setContentView(layout);
		show(initialColor, false);
	}

	public void setAlphaSliderVisible(boolean visible) {
		bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			bars[0].setProgress(255);
		}
	}

	public void setHexValueEnabled(boolean enabled) {
		hexField.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	private int getColor() {
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	private void show(int color, boolean updateHex) {
		updating = true;
		bars[0].setProgress(Color.alpha(color));
		bars[1].setProgress(Color.red(color));
		bars[2].setProgress(Color.green(color));
		bars[3].setProgress(Color.blue(color));
		if (updateHex || hexField.length() == 0) {
			hexField.setText(String.format("#%08X", color));
		}
		preview.setColor(color);
		updating = false;
	}
}
