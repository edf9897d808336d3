/*
 * Describes a navigation target: target coordinates, plus a separate start position and start
 * time, a bearing, a name and flags for start line, original name and calibration. The
 * two-argument constructor uses one point as both start and target, while the seven-argument one
 * sets them apart; XmlManager uses it with the boat's position as the start. getLocation,
 * getStartLocation and getGeoPoint convert either the target or the start position for the Android
 * location and maps APIs.
 */
package com.meldavia.thefasttrack;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class Waypoint {
	
	double startLatitude = 0;
	double startLongitude = 0;
	/**
	 * Defaults to 0 and changes only through the seven-argument constructor or setBearingFSL.
	 */
	float bearingFSL = 0;
	boolean isStartLine = false;
	String name = "";
	boolean originalName = true;
	private boolean calibrationWpt = false;
	
	double latitude;
	double longitude;
	/**
	 * Left at 0 when the two-argument constructor is used.
	 */
	long startTime;

	/**
	 * Start and target are the same point here, so getStartLocation and getLocation return equal
	 * coordinates.
	 */
	public Waypoint(double _latitude, double _longitude) {
		
		startLatitude = _latitude;
		startLongitude = _longitude;
		latitude = _latitude;
		longitude = _longitude;
	}
	
	/**
	 * isStartLine and originalName are set back to their defaults here, so a new waypoint is never
	 * a start line and always counts as having its original name.
	 */
	public Waypoint(long _startTime, double _startLatitude, 
			double _startLongitude, double _latitude, double _longitude, float _bearingFSL, String _name) {
		
		startTime = _startTime;
		startLatitude = _startLatitude;
		startLongitude = _startLongitude;
		latitude = _latitude;
		longitude = _longitude;
		bearingFSL = _bearingFSL;
		isStartLine = false;
		name = _name;
		originalName = true;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public Location getStartLocation(){
		
		// Only latitude and longitude are filled; the provider string is just a label.
		Location wptLoc = new Location ("dummyLocation");		
		wptLoc.setLatitude(startLatitude);
		wptLoc.setLongitude(startLongitude);		
		return wptLoc;			
	}
	
	public Location getLocation(){
		
		Location wptLoc = new Location ("dummyLocation");

		wptLoc.setLatitude(latitude);
		wptLoc.setLongitude(longitude);		
		return wptLoc;			
	}
	
	public GeoPoint getGeoPoint(){

		// GeoPoint takes integer microdegrees; multiplying by 1E6 and casting truncates toward
		// zero, so 41.3851234 becomes 41385123.
		GeoPoint mGeo = new GeoPoint((int)(latitude * 1E6),(int)(longitude * 1E6));
		
		return mGeo;
	}

	public float getBearingFSL() {
		return bearingFSL;
	}
	
	public boolean isStartLine() {
		return isStartLine;
	}

	public void setStartLine(boolean isStartLine) {
		this.isStartLine = isStartLine;
	}

	public void setBearingFSL(float bearingFSL) {
		this.bearingFSL = bearingFSL;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOriginalName() {
		return originalName;
	}

	public void setOriginalName(boolean originalName) {
		this.originalName = originalName;
	}

	public boolean isCalibrationWpt() {
		return calibrationWpt;
	}

	public void setCalibrationWpt(boolean calibrationWpt) {
		this.calibrationWpt = calibrationWpt;
	}
			
}
