/*
 * Models a start line between two buoy waypoints. It keeps their waypoint indexes, an orientation
 * value and the last two distance and time samples that callers record. The orientation is
 * computed once in the constructor, so replacing a buoy later leaves it unchanged unless
 * setOrientation is called. getStartMiddleWpt recomputes the midpoint from the current buoys on
 * each call.
 */
package com.meldavia.thefasttrack;

public class StartLine {
	
	Waypoint[] buoy;
	int [] wptIndex; 
	double orientation;
	float timeToLine;
	float lastBoatDistance;
	double lastTimeCalculated;
	float lastBoatDistancePrev;
	double lastTimeCalculatedPrev;
	FuncionesNauticas myFN;
	
	StartLine(int _idx1, Waypoint _buoy1, int _idx2, Waypoint _buoy2 ) {
		buoy = new Waypoint[2];
		wptIndex = new int[] {-1, -1};
		orientation = 0;
		timeToLine = 0;
		lastBoatDistance = 0;
		lastTimeCalculated = 0;
		lastBoatDistancePrev = 0;
		lastTimeCalculatedPrev = 0;
		myFN =  new FuncionesNauticas();
		wptIndex[0] = _idx1;
		buoy[0] = _buoy1;
		wptIndex[1] = _idx2;
		buoy[1] = _buoy2;
		orientation = myFN.CalculaDemora(buoy[0].getLatitude(), buoy[0].getLongitude(), buoy[1].getLatitude(), buoy[1].getLongitude());
	}
	
	public Waypoint getBuoy(int _ix) {
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
		if (_ix >= buoy.length) return null; else return buoy[_ix];
	}
	
	public void setBuoy(Waypoint buoy, int _ix) {
		this.buoy[_ix] = buoy;
	}
	
	public int getWptIndex(int _ix) {
		// The check uses buoy.length, which equals wptIndex.length because both arrays hold 2
		// entries.
		if (_ix >= buoy.length) return -1; else return wptIndex[_ix] ;
	}
	
	public void setWptIndex(int _wptIndex, int _ix) {
		this.wptIndex[_ix] = _wptIndex;
	}
	
	public Waypoint getStartMiddleWpt() {
		float dist = buoy[0].getLocation().distanceTo(buoy[1].getLocation());
		float bearing = buoy[0].getLocation().bearingTo(buoy[1].getLocation());
		// The midpoint is found by passing buoy 0's position, the Location bearing and half the
		// Location distance to FuncionesNauticas. For example, buoys 200 m apart give a 100 m
		// projection.
		Waypoint middleWpt = new Waypoint (FuncionesNauticas.ProyectaLatidud(buoy[0].getLatitude(), buoy[0].getLongitude(), bearing, dist/2),
				FuncionesNauticas.ProyectaLongitud(buoy[0].getLatitude(), buoy[0].getLongitude(), bearing,dist/2));
		return middleWpt;
	}

	public double getOrientation() {
		return orientation;
	}

	public void setOrientation(double orientation) {
		this.orientation = orientation;
	}

	public float getTimeToLine() {
		return timeToLine;
	}

	public void setTimeToLine(float timeToLine) {
		this.timeToLine = timeToLine;
	}

	public float getLastBoatDistance() {
		return lastBoatDistance;
	}

	public void setLastBoatDistance(float lastBoatDistance) {
		// Each call first shifts the current value into the Prev field, so the pair always holds
		// the two most recent samples in the order they were set.
		this.lastBoatDistancePrev = this.lastBoatDistance;
		this.lastBoatDistance = lastBoatDistance;
	}

	public double getLastTimeCalculated() {
		return lastTimeCalculated;
	}

	public void setLastTimeCalculated(double lastTimeCalculated) {
		this.lastTimeCalculatedPrev = this.lastTimeCalculated;
		this.lastTimeCalculated = lastTimeCalculated;
	}

	public float getLastBoatDistancePrev() {
		return lastBoatDistancePrev;
	}


	public double getLastTimeCalculatedPrev() {
		return lastTimeCalculatedPrev;
	}




}
