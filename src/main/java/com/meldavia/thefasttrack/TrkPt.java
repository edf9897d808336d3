/*
 * Holds one point of a track: position, altitude, time and the navigation values shown for it
 * (speed, bearing, bearing to waypoint, vmg, deviance, accumulated distance). Points are built
 * either from coordinates read from a file, with ptLoaded set to true, or as a snapshot of a
 * Boat's current state, with ptLoaded false and a debug label. getLocation and getAsWaypoint turn
 * the stored position into an Android Location or a Waypoint.
 */
package com.meldavia.thefasttrack;

import android.location.Location;

public class TrkPt {
	
	double latitude;
	double longitude;
	double altitude;
	float speed;
	float bearing;	
	float bearingToWpt;
	long time;
	/**
	 * No constructor sets this, so it stays 0 until setAcumDist is called.
	 */
	double acumDist;
	float vmg;
	float deviance;
	/**
	 * True only for points built from explicit coordinates; boat snapshots and the no-argument
	 * constructor leave it false.
	 */
	boolean ptLoaded;
	
	String debug = "";
	
	/**
	 * Every other field keeps its Java default, so time is 0 and ptLoaded is false.
	 */
	TrkPt() {
		latitude = 0;
		longitude = 0;	
	}

	TrkPt(double _latitude, double _longitude, long _time, double _alt ) {
		
		latitude = _latitude;
		longitude = _longitude;
		speed = 0;
		bearing = 0;		
		bearingToWpt = 0;
		time = _time;
		vmg = 0;
		deviance = 0;
		ptLoaded = true;
		altitude = _alt;
		debug="";
	}
	
	/**
	 * Copies each boat value once at construction; later changes to the boat do not reach this
	 * point.
	 */
	TrkPt(Boat _boat) {
		latitude = _boat.getLatitude();
		longitude = _boat.getLongitude();
		speed = _boat.getSpeed();
		bearing = _boat.getBearing();		
		bearingToWpt = _boat.getBearingToWpt();		
		time = _boat.getLastUpdate();	
		vmg = _boat.getVmg();
		deviance = _boat.getDeviance();
		ptLoaded = false;
		altitude = _boat.getAltitude();

		debug="Boat Point";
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

	public Location getLocation() {
		// The provider string is only a label; just latitude and longitude are set, so altitude,
		// time and speed are not carried over.
		Location loc = new Location("dummy");
		loc.setLatitude(getLatitude());
		loc.setLongitude(getLongitude());
		
		return loc;
	}
	
	public Waypoint getAsWaypoint(){
		
		// The two-argument Waypoint constructor uses this position as both its start and its
		// target.
		Waypoint wpt = new Waypoint(latitude, longitude);
		return wpt;
	}
	
	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
	
	public float getBearingToWpt() {
		return bearingToWpt;
	}

	public void setBearingToWpt(float bearingToWpt) {
		this.bearingToWpt = bearingToWpt;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getVmg() {
		return vmg;
	}

	public void setVmg(float vmg) {
		this.vmg = vmg;
	}

	public float getDeviance() {
		return deviance;
	}

	public void setDeviance(float deviance) {
		this.deviance = deviance;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAcumDist() {
		return acumDist;
	}

	public void setAcumDist(double acumDist) {
		this.acumDist = acumDist;
	}

	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}
	
}
