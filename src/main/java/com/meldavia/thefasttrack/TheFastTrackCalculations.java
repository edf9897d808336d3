/*
 * Turns boat, leg, waypoint, start-line and track positions into sailing figures: bearing
 * differences and distance from a leg's start, average and current velocity made good, a
 * one-letter leg type ('b' or 'e') with a debounced change check, distance to the start line, and
 * a wind direction chosen by option code. Android's Location supplies bearings and distances, and
 * FuncionesNauticas the rest of the geometry. calculateLegChange reads and writes the Boat's
 * difference counter, so each call counts as one reading.
 */
package com.meldavia.thefasttrack;

import android.location.Location;
import android.location.LocationManager;

import com.meldavia.util.Log;

import java.util.List;

public class TheFastTrackCalculations {
	/**
	 * When true, calculateVMGAverage logs the positions, times and computed values under the "VMG"
	 * tag.
	 */
	Boolean debug = false;
	FuncionesNauticas myFN = new FuncionesNauticas();
	/**
	 * Static, so changing it affects every instance.
	 */
	public static long countThreshold = 3;
	
	/**
	 * Option codes for calculateWindDir's _optSelect; codes 0, 1, 7 and any unlisted value leave
	 * the result at 0.
	 */
	private final static int OPT_WIND_BEARING = 0;  



	private final static int OPT_CANCEL_WIND = 1;  

	private final static int OPT_BOAT_WPT = 2; 

	private final static int OPT_WPT_BOAT = 3; 

	private final static int OPT_WPT1_WPT2 = 4;  

	private final static int OPT_WPT_START = 5;
	
	private final static int OPT_START_WPT = 6;

	/**
	 * Builds a new GPS-tagged Location whose latitude and longitude come from the two projection
	 * calls on the same four arguments; no other fields are set.
	 */
	public Location projectWaypoint(double _lat, double _lon, double _bearing, double _dist){
		Location myLoc = new Location(LocationManager.GPS_PROVIDER);
		myLoc.setLatitude(FuncionesNauticas.ProyectaLatidud(_lat, _lon, _bearing, _dist));
		myLoc.setLongitude(FuncionesNauticas.ProyectaLongitud(_lat, _lon, _bearing, _dist));
    	return myLoc;

	}
	
	/**
	 * Both bearings are cast to int before DiferenciaRumbos, so fractions are dropped and
	 * bearingTo's -180 to 180 range is passed unchanged.
	 */
	public float calculateDeviance (Leg _leg, Waypoint _wpt, Boat _boat){
		float _result;
		_result = myFN.DiferenciaRumbos((int)_leg.getStartLocation().bearingTo(_boat.getLocation()), (int)_wpt.getBearingFSL());
		return _result;
	}

	/**
	 * Computes exactly what calculateDeviance computes, from the current positions only.
	 */
	public float calculateAverageDeviance (Leg _leg, Waypoint _wpt, Boat _boat){
		float _result;
		_result = myFN.DiferenciaRumbos((int)_leg.getStartLocation().bearingTo(_boat.getLocation()), (int)_wpt.getBearingFSL());
		return _result;
	}
	
	
	public float calculateVMGAverage(Leg _leg, Waypoint _wpt, Boat _boat){
			float distance;
			float VMG;
			float timeConsumed;
			// Progress toward the waypoint in metres: e.g. 2000 m at leg start minus 1400 m now
			// gives 600; negative if the boat has moved away.
			distance = _leg.getStartLocation().distanceTo(_wpt.getLocation()) - _boat.getLocation().distanceTo(_wpt.getLocation());
			// Treats the leg start time as milliseconds; e.g. 300000 ms gives 300 s, so VMG is 600
			// / 300 = 2 m/s.
			timeConsumed = (float)(System.currentTimeMillis()- _leg.getStartTime()) / 1000;
	      if(debug){ 
          	Log.d("VMG", "Boat: " + _boat.getLatitude() + ", "+ _boat.getLongitude() + ", "+_boat.getLastUpdate() 
          			+"\nLeg: " + _leg.getStartLatitude() +", " + _leg.getStartLongitude() + ", "+_leg.getStartTime()
	          + "\nwpt: "+_wpt.getLatitude() + ", " + _wpt.getLongitude() + "\ndistance: "+distance+ "\ntime: "+String.valueOf(timeConsumed)+"\nVMG: "+ distance/timeConsumed);
	      }
			// Under 1 s elapsed or under 3 m of progress either way, the boat's own speed is
			// returned instead, which also avoids dividing by zero time.
			if (Math.abs(timeConsumed) < 1 || Math.abs(distance)<3){
		      	VMG = _boat.getSpeed();

			}else{
		      	VMG = distance/timeConsumed;
			}
		return VMG;
	}

	public float calculateDistance (Leg _leg, Boat _boat){
		float _result;
		_result = _leg.getStartLocation().distanceTo(_boat.getLocation());
		return _result;
	}
	
	/**
	 * Calculate if the boat is in upwind (b) or downwind (e)
	 * based on the manual or automatic wind direction
	 * @return char b or e
	 */
	public char calculateLegType(Waypoint _wpt, Boat _boat){		
		char curLegType;
		int windDir;
		int windDirOp;
		// With automatic wind the waypoint's getBearingFSL value stands in for wind direction;
		// otherwise the boat's manual setting is used, truncated to int.
		if (_boat.isWindDirAuto()){
			windDir = (int)FuncionesNauticas.AjustaRumbo(_wpt.getBearingFSL());
		}else{
			windDir = (int)_boat.getWindDir();
		}
		windDirOp = (int)FuncionesNauticas.AjustaRumbo(windDir+180);
		// The half-circle from windDir up to but not including windDirOp is 'b'; from 180 upward
		// it wraps through north, so e.g. windDir 200 gives 'b' for bearings 200 to 359 and 0 up
		// to windDirOp.
		if (windDir < 180){
			if ((int)_boat.getBearing() >= windDir && (int)_boat.getBearing() < windDirOp){
				curLegType = 'b';
			}else{
				curLegType = 'e';
			}
		}else{
			if (((int)_boat.getBearing() >= windDir 		&& (int)_boat.getBearing()<360) 
					|| ((int)_boat.getBearing()>=0 	&& (int)_boat.getBearing()<windDirOp)){
				curLegType = 'b';
			}else{
				curLegType = 'e';
			}
		}
		return curLegType;
	}

	/**
	 * Each mismatched reading increments diffCount and a matching one resets it; with
	 * countThreshold 3 the counter climbs 1 to 4 and the fifth consecutive mismatch returns true.
	 * The Boat's stored leg type is not changed here.
	 */
	public boolean calculateLegChange(Waypoint _wpt, Boat _boat){		
		char curLegType = calculateLegType(_wpt,_boat);
		boolean changeDetected = false;
		if ( _boat.getLegType() != curLegType){
			if (_boat.getDiffCount()>countThreshold){
				_boat.setDiffCount(0);
				changeDetected = true;
			}else{
				_boat.setDiffCount(_boat.getDiffCount()+1);
			}
		}else{
			_boat.setDiffCount(0);
		}
		return changeDetected;
	}
	
	/**
	 * The crossing point is where the boat's course meets the line drawn from buoy 0 along the
	 * line's orientation; it is used only when the heading lies between the bearings to the two
	 * buoys.
	 */
	public double calculateStartLineCrossing (Boat _boat, StartLine _startLine){
		double myLat = _boat.getLatitude();
		double myLon = _boat.getLongitude();
		double bearing = _boat.getBearing();
		double startLat = _startLine.getBuoy(0).getLatitude();
		double startLon = _startLine.getBuoy(0).getLongitude();
		double lineBearing = _startLine.getOrientation();
		double latCross = myFN.LatidudCruce(myLat, myLon, bearing, startLat, startLon, lineBearing);
		double lonCross = myFN.LongitudCruce(myLat, myLon, bearing, startLat, startLon, lineBearing);
		
		double distance;
		double startAngle = myFN.CalculaDemora(myLat, myLon, _startLine.getBuoy(0).getLatitude(), _startLine.getBuoy(0).getLongitude());
		double endAngle = myFN.CalculaDemora(myLat, myLon, _startLine.getBuoy(1).getLatitude(), _startLine.getBuoy(1).getLongitude());
    	if (myFN.EntreRumbos(startAngle, endAngle, bearing)){
    		//we have the right trajectory to be hitting the line 
    		distance = myFN.Distancia(myLat, myLon, bearing, latCross, lonCross);
    	}else{
    		//or we don't, whichever option tells us it will take less to cross is the line we will take
    		double dist2StartAngl = myFN.Distancia(myLat, myLon, startAngle, startLat, startLon);
    		double dist2EndAngl = myFN.Distancia(myLat, myLon, endAngle, _startLine.getBuoy(1).getLatitude(), _startLine.getBuoy(1).getLongitude());
    		// Ties go to buoy 0, since the comparison uses <=.
    		if (myFN.DiferenciaRumbos((int)bearing, (int)startAngle)<=myFN.DiferenciaRumbos((int)bearing, (int)endAngle)){
    			//at our current heading it takes less angle to reach the start
    			distance = dist2StartAngl;
    		}else{
    			//at our current heading it takes less angle to reach the end
    			distance = dist2EndAngl;
    		}
    	
    	}
		return distance;
	}


	/**
	 * Calculate the wind direction acording to the user options
	 * @return wind direction in degrees
	 */
	public float calculateWindDir (int _optSelect, Boat _boat, List<Waypoint> _wptList, int _numWpt1, int _numWpt2, StartLine _startLine){
		
		float result=0;
		
		switch (_optSelect){
		 case OPT_WIND_BEARING:
		 	break;
		 case OPT_CANCEL_WIND:
		 	break;
		 case OPT_BOAT_WPT:
			 // bearingTo returns -180 to 180 degrees, so these results can be negative before the
			 // final AjustaRumbo call.
			 result = _wptList.get(_numWpt1).getLocation().bearingTo(_boat.getLocation());
			 break;
		 case OPT_WPT_BOAT:
			 result = _boat.getLocation().bearingTo(_wptList.get(_numWpt1).getLocation());
			 break;
		 case OPT_WPT1_WPT2:
			 // Only this option reads _numWpt2.
			 result = _wptList.get(_numWpt2).getLocation().bearingTo(_wptList.get(_numWpt1).getLocation());
			 break;
		 case OPT_WPT_START: // Mean bearing from both start buoys to the waypoint
			 // Returns 0 before any waypoint list access.
			 if (_startLine == null){
				 return 0;
			 }
			 float ang1 = FuncionesNauticas.AjustaRumbo(_startLine.getBuoy(0).getLocation().bearingTo(_wptList.get(_numWpt1).getLocation()));
			 float ang2 = FuncionesNauticas.AjustaRumbo(_startLine.getBuoy(1).getLocation().bearingTo(_wptList.get(_numWpt1).getLocation()));
			 // Taking the midpoint from the smaller angle up gives the mean of the two buoy
			 // bearings; for a pair more than 180 apart it is turned onto the short arc, e.g. 350
			 // and 10 gives 0.
			 if (ang1<ang2){
				 result = FuncionesNauticas.AjustaRumbo(ang1+((ang2-ang1)/2));
			 }else{
				 result = FuncionesNauticas.AjustaRumbo(ang2+((ang1-ang2)/2));
			 }
			 if (Math.abs(ang1-ang2)>180) result = FuncionesNauticas.AjustaRumbo(result+180);
			 break;
		 case OPT_START_WPT: // Opposite of the mean bearing from both start buoys to the waypoint
			 
			 if (_startLine == null){
				 return 0;
			 }
			 float ang1s = FuncionesNauticas.AjustaRumbo(_startLine.getBuoy(0).getLocation().bearingTo(_wptList.get(_numWpt1).getLocation()));
			 float ang2s = FuncionesNauticas.AjustaRumbo(_startLine.getBuoy(1).getLocation().bearingTo(_wptList.get(_numWpt1).getLocation()));
			 if (ang1s<ang2s){
				 result = FuncionesNauticas.AjustaRumbo(ang1s+((ang2s-ang1s)/2));
			 }else{
				 result = FuncionesNauticas.AjustaRumbo(ang2s+((ang1s-ang2s)/2));
			 }
			 if (Math.abs(ang1s-ang2s)>180) result = FuncionesNauticas.AjustaRumbo(result+180);
			 result = FuncionesNauticas.AjustaRumbo(result+180);
			 break;
		 case 7:
		 	break;
		 default:
		 	break;
		 }
		result = FuncionesNauticas.AjustaRumbo(result);
		return result;
	}
	


	/**
	 * Averages recent headings as unit vectors so wrap-around does not skew them: 350 and 10 sum
	 * to a sine of 0 and give 0, not 180.
	 */
	protected float getCurrentVMG(Boat _mBoat, TrackManager _mTrkMgr, Waypoint _wpt, int _interval) {
		
		try{
		// Integer division: an interval of 2 reads 2 points, above 5 gives 0, raised to 1; an
		// interval of 0 throws and the catch returns 0.
		int numReads = 5/_interval;
		if (numReads == 0){
			numReads =1;
		}
		double northVector = 0;
		double eastVector = 0;
		// Average the bearings of the last track points as unit vectors
		for (int i=_mTrkMgr.getTrackSize()-1; i >= _mTrkMgr.getTrackSize()-numReads; i--){

			// Index 0 is never read; if nothing is summed, atan2(0, 0) gives 0.
			if (i >0){
			northVector += Math.sin(Math.toRadians(_mTrkMgr.getMyTrkPtListElement(i).getBearing()));
			eastVector += Math.cos(Math.toRadians(_mTrkMgr.getMyTrkPtListElement(i).getBearing()));
			}
		}
		double boatAngle = Math.toDegrees(Math.atan2(northVector, eastVector));
		double rumb = FuncionesNauticas.DiferenciaRumbos(boatAngle, _mBoat.getBearingToWpt());
		// Treats rumb as degrees: 60 gives speed × 0.5, and beyond 90 the result turns negative.
		float currentVMG = (float)(_mBoat.getSpeed() * Math.cos((Math.PI * rumb)/180));
		return currentVMG;
		}catch (Exception e){
			Log.d("TFT","TFTCalculations. getCurrentVMG "+ e.getMessage());
		return (float) 0.0;

		}
	}
	
}
