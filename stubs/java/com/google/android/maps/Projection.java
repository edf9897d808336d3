// Stand-in for Google Maps API v1 (no tiles, no network): converts between view pixels and positions.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	/** Fills out (or a new Point when out is null) with the view pixel of in, and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
