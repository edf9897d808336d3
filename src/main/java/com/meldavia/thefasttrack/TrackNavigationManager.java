/*
 * Follows a list of track points as a route. startTrack puts the current index on the first point,
 * and nextWptIdx moves it forward up to the last point. moveToNextWpt reports whether a position
 * and bearing are heading toward the point after the current one. nearestWptIdx finds the point
 * closest to a waypoint. The list given to the constructor is kept by reference, so it is shared
 * with the caller.
 */
package com.meldavia.thefasttrack;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class TrackNavigationManager {
	private List<TrkPt> myTrkPtList = new ArrayList<TrkPt>();	// List of points
	/**
	 * Stays -1 until startTrack succeeds.
	 */
	private int currentWptIdx = -1;								// Index of current waypoint in myTrkPtList
	
	public TrackNavigationManager (List<TrkPt> _myTrkPtList){
		myTrkPtList = _myTrkPtList;
		currentWptIdx = -1;
	}
	
	public int startTrack(){
		if (myTrkPtList == null || myTrkPtList.size()<=0){
			return  -1;
		}
		else {
			// First point
			currentWptIdx = 0;
		}
		return 0;
	}
	
	public int nextWptIdx(){
		// Returns -1 once the index sits on the last point, so the index never passes size-1.
		if (myTrkPtList == null || currentWptIdx >= myTrkPtList.size()-1){
			return -1;
		}
		else {
			currentWptIdx += 1;
		}
		return 0;
	}
	
	public int nearestWptIdx(Waypoint _wpt){
		// The start value is larger than any real distance, so the first point checked becomes the
		// candidate. With the strict comparison, a tie keeps the earlier index, and an empty list
		// returns -1.
		double minDist = 90000000000.0;
		int idxNearRP = - 1;
		for (int i=0;i<myTrkPtList.size();i++){
			// Current distance to buoy 
			if (_wpt.getLocation().distanceTo(myTrkPtList.get(i).getAsWaypoint().getLocation())< minDist){
				minDist = _wpt.getLocation().distanceTo(myTrkPtList.get(i).getAsWaypoint().getLocation());
				idxNearRP = i;
			}
		}
		return idxNearRP;		
	}

	public int nearestWptIdx(Waypoint _wpt, int _start){
		double minDist = 90000000000.0;
		int idxNearRP = - 1;
		// A _start at or past the list size returns -1.
		for (int i=_start;i<myTrkPtList.size();i++){
			// Current distance to buoy 
			if (_wpt.getLocation().distanceTo(myTrkPtList.get(i).getAsWaypoint().getLocation())< minDist){
				minDist = _wpt.getLocation().distanceTo(myTrkPtList.get(i).getAsWaypoint().getLocation());
				idxNearRP = i;
			}
		}
		return idxNearRP;		
	}

	
	private boolean headingToNextWpt(Location _curLoc, double _curBearing){
		if (currentWptIdx>=myTrkPtList.size()-1) return false;
		
		Waypoint wptNext= myTrkPtList.get(currentWptIdx+1).getAsWaypoint();
		double bearingToNext = _curLoc.bearingTo(wptNext.getLocation()); 
		// Difference. Only if difference is less than 90
		double bearingDif = FuncionesNauticas.DiferenciaRumbos(bearingToNext, _curBearing);
		float distNextBuoy = _curLoc.distanceTo(wptNext.getLocation());
		float distBetweenBuoy = myTrkPtList.get(currentWptIdx).getAsWaypoint().getLocation().distanceTo(wptNext.getLocation());
		// TODO: calcular distancia entre las dos line rectas y ver si es menos que x
		if (bearingDif < 90.0 && distBetweenBuoy>=distNextBuoy){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Leaves currentWptIdx unchanged; advancing it is left to nextWptIdx.
	 */
	public int moveToNextWpt(Location _curLoc, double _curBearing){
		if (headingToNextWpt(_curLoc,_curBearing)){
			return 0;
		}
		else {
			return -1;
		}
	}

}
