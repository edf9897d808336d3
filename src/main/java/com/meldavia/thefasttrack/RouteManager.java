/*
 * Keeps an ordered route of waypoint numbers, with an optional parallel list of turn values, and a
 * cursor into that route that means something only while the route is active. startRoute puts the
 * cursor on the first entry and the move methods step it within bounds. The getters return -1, or
 * 0 for turns, when the route is inactive or out of range. deleteWpt removes every entry for one
 * waypoint number and renumbers the higher numbers down by one, keeping the cursor aligned with
 * the shifted list.
 */
package com.meldavia.thefasttrack;

import android.graphics.Color;

import com.meldavia.util.Log;

import java.util.List;

public class RouteManager {
	public List<Integer> wptList; 
	public List<Integer> wptTurnList = null;
	private boolean routeActive = false;
	/**
	 * -1 means there is no current entry; startRoute sets it to 0 and stopRoute sets it back to
	 * -1.
	 */
	private int currentWptIdx = -1; 
	private int dist2Wpt = 15;
	private boolean distAlert = false;
	private boolean afterStart = false;
	private Waypoint startMiddleWpt;
	private int color = Color.rgb(50, 50, 50);
	private int strokeWidth = 3;
	
	
	
	public RouteManager(List<Integer> _wptList) {
		wptList = _wptList;
	}
	
	public RouteManager(List<Integer> _wptList, int _dist2Wpt) {
		wptList = _wptList;
		dist2Wpt = _dist2Wpt;
	}

	public RouteManager(List<Integer> _wptList, List<Integer> _wptTurnList) {
		wptList = _wptList;
		wptTurnList = _wptTurnList;
	}

	public RouteManager(List<Integer> _wptList, List<Integer> _wptTurnList, int _dist2Wpt) {
		wptList = _wptList;
		wptTurnList = _wptTurnList;
		dist2Wpt = _dist2Wpt;
	}

	public void startRoute() {
		currentWptIdx = 0;
		routeActive = true;
	}
	
	public void stopRoute() {
		currentWptIdx = -1;
		routeActive = false;
		afterStart = false;
	}
	
	public void deleteRoute() {
		stopRoute();
		if (wptList!=null) {
			wptList.clear();
		}	
	}

	
	public boolean moveToNextWpt() {
		boolean result = false;
		if (routeActive) {
			// With 3 entries the cursor can advance from 0 or 1; at 2 it exceeds 3-2=1, so it
			// stays where it is and false is returned.
			if (currentWptIdx > (wptList.size()-2)) {
				// Do nothing, this is the last waypoint already
			} else {
				currentWptIdx++;
				// Reaching a different waypoint clears the distance alert so it can fire again for
				// the new one.
				distAlert = false;
				result = true;
			}
		} else {
			// Do nothing, since route is not active
		}
		return result;
	}
	
	public boolean movetToPrevWpt() {
		boolean result = false;
		if (routeActive) {
			if (currentWptIdx > 0) {
				currentWptIdx--;
				distAlert = false;
				result = true;
			} else {
				// Do nothing, this is the first waypoint already
			}
		} else {
			// Do nothing, since route is not active
		}
		return result;
	}
	
	

	public int size() {
		// Returns -1 when there is no list, so a missing list can be told apart from an empty one.
		if (wptList==null) return -1; else return wptList.size();  
	}

	public boolean isRouteActive() {
		return routeActive;
	}

	public void setRouteActive(boolean routeActive) {
		this.routeActive = routeActive;
	}
	
	/**
	 * Example: [3, 5, 3, 7] with _wpt 3 becomes [4, 6], because both 3s are removed and 5 and 7
	 * are renumbered to 4 and 6. Returns false only when there is no list or an exception is
	 * caught.
	 */
	public boolean deleteWpt(int _wpt) {
		boolean result;
		if (wptList==null) {
			result = false;
		} else {
			try {
				int _curIdx;
				int limit = wptList.size();
				int i = 0;
				while (i < limit) {
					_curIdx = wptList.get(i);
					if (_curIdx == _wpt) {
						// Removing shifts the next element into index i, so i is not advanced
						wptList.remove(i);
						// The turn list is removed at the same index so that it stays aligned with
						// wptList entry by entry.
						if (wptTurnList!=null) wptTurnList.remove(i);
						limit--;
						// If the removed entry was the current one, the route is stopped instead
						// of pointing at a shifted entry; an earlier one moves the current back.
						if (currentWptIdx == i) stopRoute();
						else if (currentWptIdx > i) currentWptIdx--;
					} else {
						if (_curIdx > _wpt) {
							// Numbers above the deleted one drop by one to close the gap it leaves
							// in the numbering.
							wptList.set(i, _curIdx - 1);
						}
						i++;
					}
				}
				result = true;
			} catch (Exception e) {
				Log.d("TFT","RouteManager. deleteWpt " + e.getMessage());
				result = false;
			}	
		}
		return result;
	}
	
	public int getCurrentRouteWpt() {
		if ((routeActive)&&(currentWptIdx <= (wptList.size()-1))) {
			return wptList.get(currentWptIdx);
		  } else {
		  	return (-1);	
		  }
	}
	
	public int getCurrentRouteWptTurn() {
		if ((routeActive)&&(currentWptIdx <= (wptList.size()-1))&&(wptTurnList!=null)) {
			return wptTurnList.get(currentWptIdx);
		  } else {
		  	return 0;	
		  }
	}
	
	public int getNextRouteWpt() {
		if ((routeActive)&&(currentWptIdx < (wptList.size()-1))) {
			return wptList.get(currentWptIdx+1);
		  } else {
		  	return (-1);	
		  }
	}
	
	public int getPrevRouteWpt() {
		// At the first entry (index 0) -1 is returned; when the route is inactive the check stops
		// before the index is read.
		if ((routeActive)&&(currentWptIdx != 0)) {
			return wptList.get(currentWptIdx-1);
		  } else {
		  	return (-1);	
		  }
	}

	public int getRouteWptAt(int _index) {
		  // Only the upper bound is checked. With no list, size() is -1, so any non-negative index
		  // returns -1.
		  if (_index>=size()) {
		  	return (-1);
		  } else {
		  	return wptList.get(_index);
		  }	
	}
	
	public int getRouteWptTurnAt(int _index) {
		  // Without a turn list, or past the end, the result is 0 rather than -1, matching
		  // getCurrentRouteWptTurn.
		  if ((_index<size()) && (wptTurnList != null)) {
		  	return wptTurnList.get(_index);
		  } else {
		  	return 0;
		  }	
	}

	
	public int getCurrentWptIdx() {
		return currentWptIdx;
	}

	public void setCurrentWptIdx(int currentWptIdx) {
		this.currentWptIdx = currentWptIdx;
	}

	public int getDist2Wpt() {
		return dist2Wpt;
	}

	public void setDist2Wpt(int dist2Wpt) {
		this.dist2Wpt = dist2Wpt;
	}

	public boolean isDistAlert() {
		return distAlert;
	}

	public void setDistAlert(boolean distAlert) {
		this.distAlert = distAlert;
	}

	public boolean isAfterStart() {
		return afterStart;
	}

	public void setAfterStart(boolean afterStart) {
		this.afterStart = afterStart;
	}

	public Waypoint getStartMiddleWpt() {
		return startMiddleWpt;
	}

	public void setStartMiddleWpt(Waypoint startMiddleWpt) {
		this.startMiddleWpt = startMiddleWpt;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}



}
