package com.meldavia.thefasttrack;

import android.location.Location;

/**
 * One stretch of sailing between two tack/gybe or waypoint events. Times are epoch milliseconds,
 * vmg is in m/s and avgBearing holds the deviance in degrees. Until the leg is closed its end is
 * its start.
 */
public class Leg {
	
	long startTime;
	double startLatitude;
	double startLongitude;
	long endTime;
	double endLatitude;
	double endLongitude;
	char legType;
	int route2Wpt;		// Index in myWpt of the waypoint sailed to, -1 for none
	float vmg = 0;
	float avgBearing = 0;
	
	public Leg(long _startTime, double _startLatitude, double _startLongitude, char _legType, int _route2Wpt) {
		startTime = _startTime;
		startLatitude = _startLatitude;
		startLongitude = _startLongitude;
		// The end starts equal to the start, so an unclosed leg has zero length and zero duration.
		endTime = _startTime;
		endLatitude = _startLatitude;
		endLongitude = _startLongitude;
		legType = _legType;
		route2Wpt = _route2Wpt;
	}

	public long getStartTime() {
		return startTime;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}
	
	public Location getStartLocation(){
		// Builds a new Location each call with only latitude and longitude set; changing it leaves
		// the leg unchanged.
		Location legLoc = new Location ("dummyLocation");
		legLoc.setLatitude(startLatitude);
		legLoc.setLongitude(startLongitude);
		return legLoc;
	}

	/**
	 * Only the end can change after construction; start time and position are fixed.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}
	
	public Location getEndLocation(){
		Location legLoc = new Location ("dummyLocation");
		legLoc.setLatitude(endLatitude);
		legLoc.setLongitude(endLongitude);
		return legLoc;
	}

	public char getLegType() {
		return legType;
	}

	public int getRoute2Wpt() {
		return route2Wpt;
	}

	public void setRoute2Wpt(int route2Wpt) {
		this.route2Wpt = route2Wpt;
	}

	public float getVmg() {
		return vmg;
	}

	public void setVmg(float vmg) {
		this.vmg = vmg;
	}

	public float getAvgBearing() {
		return avgBearing;
	}

	/**
	 * Stored as given; no wrapping into a degree range is done here.
	 */
	public void setAvgBearing(float avgBearing) {
		this.avgBearing = avgBearing;
	}
}
