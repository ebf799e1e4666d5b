/*
 * Stand-in for Google Maps' GoogleMap, which cannot be had here. The whole world is drawn flat
 * across the view: a tap at (x, y) is the point at longitude x / width * 360 - 180 and latitude
 * 90 - y / height * 180, handed to the map click listener. Markers are coloured dots.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMapClickListener onMapClickListener;
	final MapView view;

	GoogleMap(Context context) {
		view = new MapView(context);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
		redraw();
	}

	public void redraw() {
		view.postInvalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/**
	 * The flat map shows the whole world at once, so moving the camera changes nothing.
	 */
	public void animateCamera(CameraUpdate update) {
	}

	class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(170, 211, 223));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null && getWidth() > 0 && getHeight() > 0) {
				onMapClickListener.onMapClick(new LatLng(90.0 - event.getY() / getHeight() * 180.0,
						event.getX() / getWidth() * 360.0 - 180.0));
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setTextSize(24);
			for (Marker m : markers) {
				float x = (float) ((m.getPosition().longitude + 180.0) / 360.0 * getWidth());
				float y = (float) ((90.0 - m.getPosition().latitude) / 180.0 * getHeight());
				paint.setColor(Color.HSVToColor(new float[] { m.getHue(), 1f, 0.8f }));
				canvas.drawCircle(x, y, 8, paint);
				if (m.isInfoWindowShown() && m.getTitle() != null) {
					paint.setColor(Color.BLACK);
					canvas.drawText(m.getTitle(), x + 12, y, paint);
				}
			}
		}
	}
}
