/*
 * Decides whether the map should rotate by combining a long-lived preference with an optional
 * per-session override. overallPref holds ROTATE or FIX_NORTH, taken from a boolean setting.
 * curSessionPref stays UNKNOWN until setCurSessionPref stores an explicit choice, which then takes
 * priority in both isRotableNow and getRotationStatus. Each session change also asks the activity
 * to refresh its rotation button.
 */
package com.meldavia.maps;

import com.meldavia.thefasttrack.TheFastTrackActivity;

public class RotationManager {

	private TheFastTrackActivity TFT;

	/**
	 * ROTATE and ROTATION_STATUS_ROTATE share the value 1, and FIX_NORTH and
	 * ROTATION_STATUS_NO_ROTATE share 0, so a session value stored as either constant reads the
	 * same in getRotationStatus.
	 */
	public final static int UNKNOWN = -1;
	public final static int FIX_NORTH = 0;
	public final static int ROTATE = 1;

	public final static int ROTATION_STATUS_NO_ROTATE = 0;
	public final static int ROTATION_STATUS_ROTATE = 1;
	public final static int ROTATION_STATUS_ROTATE_FIX_NORTH = 2;
	public final static int ROTATION_STATUS_ROTATE_BY_USER = 3;
	
	private int overallPref = FIX_NORTH;//XML settings, overall
	private int curSessionPref = UNKNOWN;//current session settings: known/unknown, UNKNOWN = we are OK to by overall






	//==========================================================================================
	//==================================          CONSTRUCTOR             ======================
	//==========================================================================================
	public RotationManager(TheFastTrackActivity _TFT,boolean _overallPref){
		this.TFT = _TFT;
		if (_overallPref){
			overallPref = ROTATE;
		}
		else{
			overallPref = FIX_NORTH;
		}	 
	}

	//==========================================================================================
	//==================================          setOverallPref             ===================
	//==========================================================================================
	public void setOverallPref(boolean _overallPref){
		if (_overallPref){
			overallPref = ROTATE;
		}
		else{
			overallPref = FIX_NORTH;
		}
	}

	//==========================================================================================
	//==================================          getOverallPref             ===================
	//==========================================================================================
	public int getOverallPref(){
		return overallPref;
	}

	//==========================================================================================
	//==================================          setCurSessionPref          ===================
	//==========================================================================================
	public void setCurSessionPref(int _curSessionPref){
		curSessionPref = _curSessionPref;
		// The value is stored before the activity is told, so the button refresh can read the new
		// status; there is no range check, so any int is kept and later returned by
		// getRotationStatus.
		TFT.changeButtonMapRotation();
	}

	//==========================================================================================
	//==================================          isRotableNow               ===================
	//==========================================================================================
	public boolean isRotableNow(){
		// Example: session UNKNOWN with overall ROTATE gives true. A session value of
		// ROTATION_STATUS_ROTATE_FIX_NORTH (2) or 0 gives false whatever overallPref is, because a
		// set session value overrides it.
		if (curSessionPref == ROTATE || curSessionPref == ROTATION_STATUS_ROTATE_BY_USER || 
				(curSessionPref == UNKNOWN && overallPref == ROTATE)) return true;
		else return false; 
	}

	//==========================================================================================
	//==================================          getRotationStatus          ===================
	//==========================================================================================
	public int getRotationStatus(){
		// With no session choice, the overall preference maps to status 0 or 1; otherwise the
		// session value is returned unchanged, e.g. 3 for ROTATION_STATUS_ROTATE_BY_USER.
		if (curSessionPref == UNKNOWN){
			if (overallPref == FIX_NORTH) return ROTATION_STATUS_NO_ROTATE;
			else return ROTATION_STATUS_ROTATE;
		}else{
			return curSessionPref;
		}
	}

	//==========================================================================================
	//==================================          METHODS ENDED           ======================
	//==========================================================================================
}
