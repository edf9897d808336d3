// Stand-in for Google Maps API v1 (no tiles, no network): moves and zooms its MapView at once.
package com.google.android.maps;

public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Zoom is kept within 1..21; returns the zoom level set. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/**
	 * Jumps there at once; the library animates.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Centres on point, then runs runnable on the view's thread, as after a finished animation. */
	public void animateTo(GeoPoint point, Runnable runnable) {
		animateTo(point);
		mapView.post(runnable);
	}
}
