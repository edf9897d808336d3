package com.meldavia.custommap;

import android.location.Location;

/**
 * A calibration point of a custom chart: a pixel position in the chart bitmap and its geographic
 * location. A new point starts at 0,0 with an empty location, never null.
 */
public class ChartPoint {
	
	int x = 0;
	int y = 0;
	Location loc = new Location("dummyLocation");
	
	public ChartPoint() {
	}
	
	/**
	 * Keeps _loc as given, so passing null here replaces the empty default location with null.
	 */
	public ChartPoint(int _x, int _y, Location _loc) {
		x = _x;
		y = _y;
		loc = _loc;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public Location getLoc() {
		return loc;
	}

	public void setLoc(Location loc) {
		this.loc = loc;
	}
}
