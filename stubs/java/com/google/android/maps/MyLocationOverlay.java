// Stand-in for Google Maps API v1 (no tiles, no network): a dot at the last location it was given.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mapView;
	private GeoPoint myLocation;

	/**
	 * The context is ignored in this stub; the real overlay uses it to receive location fixes
	 * after enableMyLocation.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		Point pt = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(pt.x, pt.y, 8, paint);
	}
}
