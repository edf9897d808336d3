/*
 * Keeps an ordered list of waypoints together with the index of the current one. Adding, removing
 * and renaming work by list position, and the current index changes only through setCurrentWpt.
 */
package com.meldavia.thefasttrack;

import java.util.ArrayList;
import java.util.List;

public class WaypointManager {

	List<Waypoint> myWpt = new ArrayList<Waypoint>();
	/**
	 * Starts at -1, before any waypoint has been made current.
	 */
	int currentWpt = -1;
	
	
	public int size(){
		
		return myWpt.size();
	}
	
	public void add(Waypoint _wpt){
		
		myWpt.add(_wpt);
	}
	
	public void remove(int i){
		
		myWpt.remove(i);
	}
	
	public void setName(int i, String _name){
		
		myWpt.get(i).setName(_name);
	}	
	
	int getCurrentWpt(){
		return currentWpt;		
	}
	
	void setCurrentWpt(int i){
		currentWpt = i;		
	}
	
	/**
	 * Returns the list itself, so changes made through it change this manager.
	 */
	public List<Waypoint> getMyWpt() {
		return myWpt;
	}
	public void setMyWpt(List<Waypoint> myWpt) {
		this.myWpt = myWpt;
	}
	
	
}
