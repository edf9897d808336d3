// Stand-in for Google Maps API v1 (no tiles, no network): a plain background under its overlays,
// placed with Web-Mercator math for 256-pixel tiles around the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private float downX, downY;

	/** Layout inflation; android:apiKey is ignored. */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	/** The overlays, drawn in list order; touches go to the last one first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	// Web-Mercator world coordinates in 0..1, x growing east and y growing south
	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Projection getProjection() {
		final double size = 256.0 * (1 << zoom);
		final double left = worldX(center) * size - getWidth() / 2.0;
		final double top = worldY(center) * size - getHeight() / 2.0;
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				double lon = (left + x) / size * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (top + y) / size))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}

			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.set((int) Math.round(worldX(in) * size - left), (int) Math.round(worldY(in) * size - top));
				return out;
			}
		};
	}

	/**
	 * Children are never placed, unlike MapView.LayoutParams positioning.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 60, 50) : Color.rgb(170, 210, 230));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** Reached when no OnTouchListener consumed the event; a short tap without movement becomes onTap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		Overlay[] top = overlays.toArray(new Overlay[0]);
		for (int i = top.length - 1; i >= 0; i--)
			if (top[i].onTouchEvent(event, this))
				return true;
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		if (event.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) < vc.getScaledTouchSlop() && Math.abs(event.getY() - downY) < vc.getScaledTouchSlop()
				&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = top.length - 1; i >= 0; i--)
				if (top[i].onTap(p, this))
					break;
		}
		return true;
	}
}
