package com.meldavia.thefasttrack;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * One draggable pin for creating a waypoint on the map. While the pin is dragged the item is taken
 * off the overlay and the floating dragImage follows the finger; on release the item is put back
 * where the pin's point was dropped.
 */
public class MovingWptOverlay extends ItemizedOverlay<OverlayItem> {
	private Drawable marker;
	private ImageView dragImage;
	private OverlayItem item;
	private boolean inDrag = false;
	// Finger position relative to the pin's point, kept so the pin does not jump under the finger
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private double latitudeSelect;
	private double longitudeSelect;

	public MovingWptOverlay(Context ctx, Drawable marker, ImageView dragImage, double latitude, double longitude) {
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.dragImage = dragImage;
		latitudeSelect = latitude;
		longitudeSelect = longitude;
		// GeoPoint takes microdegrees: 43.1234567 rounds to 43123457 rather than truncating to
		// 43123456.
		item = new OverlayItem(new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6)), "", "");
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return item;
	}

	@Override
	public int size() {
		// While dragging the overlay reports no item, so the pin is not drawn and only dragImage
		// shows.
		return (item == null || inDrag) ? 0 : 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// After removeWptMapSelect there is no pin and touches are not handled.
		if (item == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			// hitTest takes the touch relative to the item's point, the same origin as the marker
			// bounds.
			if (hitTest(item, marker, x - p.x, y - p.y)) {
				inDrag = true;
				// populate must follow the inDrag change so the overlay re-reads size() and drops
				// the pin.
				populate();
				xDragTouchOffset = x - p.x;
				yDragTouchOffset = y - p.y;
				setDragImagePosition(mapView, x, y);
				dragImage.setVisibility(View.VISIBLE);
				mapView.invalidate();
				return true;
			}
		} else if (inDrag && event.getAction() == MotionEvent.ACTION_MOVE) {
			setDragImagePosition(mapView, x, y);
			return true;
		} else if (inDrag && event.getAction() == MotionEvent.ACTION_UP) {
			dragImage.setVisibility(View.GONE);
			// Removing the offset turns the finger position back into where the pin's point lies.
			GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset);
			item = new OverlayItem(pt, "", "");
			// Read back from the GeoPoint, so the selection holds the same microdegree value as
			// the pin.
			latitudeSelect = pt.getLatitudeE6() / 1E6;
			longitudeSelect = pt.getLongitudeE6() / 1E6;
			inDrag = false;
			populate();
			mapView.invalidate();
			return true;
		}
		// Touches away from the pin, or while not dragging, get the ItemizedOverlay handling.
		return super.onTouchEvent(event, mapView);
	}

	/**
	 * Places the image where the marker would be drawn for the point under the finger. The image
	 * may sit in another parent than the map, so both screen positions are taken into account.
	 */
	private void setDragImagePosition(MapView mapView, int x, int y) {
		int[] mapPos = new int[2];
		int[] parentPos = new int[2];
		mapView.getLocationOnScreen(mapPos);
		((View) dragImage.getParent()).getLocationOnScreen(parentPos);
		dragImage.setX(mapPos[0] - parentPos[0] + x - xDragTouchOffset + marker.getBounds().left);
		dragImage.setY(mapPos[1] - parentPos[1] + y - yDragTouchOffset + marker.getBounds().top);
	}

	public double getLatitudeSelect() {
		return latitudeSelect;
	}

	public double getLongitudeSelect() {
		return longitudeSelect;
	}

	public void removeWptMapSelect() {
		item = null;
		inDrag = false;
		populate();
		dragImage.setVisibility(View.GONE);
	}
}
