package com.meldavia.thefasttrack;

import android.graphics.Color;
import android.location.Location;

import com.meldavia.util.GPSStatus;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackManager {
	private String	name = "";
	private int 	color = Color.rgb(0, 200, 0);
	private int		strokeWidth = 3;

	private static int ASCENDING = 0;
	private static int DESCENDING = 1;
	
	private List<TrkPt> myTrkPtList = new ArrayList<TrkPt>();
	private long startTime = 0;			// Start time of the activity

	private long totalTime = 0;			// Running time
	private long totalTimeMov = 0;		// Moving time
	private double totalDistance = 0;		// Distance in meters covered
	private float maxSpeed = 0;				// Max speed
	private float avgSpeedMov = 0;			// Average Speed while moving
	private double maxElevation = Constants.MAX_ELEVATION_METERS;
	private double minElevation = Constants.MIN_ELEVATION_METERS;
	private double cumAscent = 0;
	private double cumDescent = 0;
	
	boolean inMotion = false;
	long curSegStartTime = 0;				// Timestamp when segment started
	boolean currentTrack = false;			// Is this the current active track (to be recorded). If not it is just loaded
	
	private int senseAscent = ASCENDING;	// To calculate ascent and descent
	private double prevElevation = 0;		// To calculate ascent and descent
	long lastPtTS = 0;						// Time (now-time) when last point was added

	private boolean initializated = false;	// Indicates if metrics have been initialized	
	GPSStatus mGPSPrev = null;			// Last valid data. For metrics calculation
	
	// Conconi information
	private boolean conconi = false;
	private boolean conconiCalculated = false;
	private double conconiStartSpeed = 10.0;
	private int conconiSegmentDist = 200;
	private int [] conconiDist = new int[50];
	private double [] conconiSpeed = new double[50];
	private double [] conconiTime = new double[50];		// Time to reach end of the segment with the current and previous. Ex: T3=T1+T2+T3 	
	
	private class Anomalies {
		private int anomalyPts = 0;			// Number of points filtered due to speed anomaly
		private int duplicatePts = 0;		// Number of points filtered due to duplicate
		private int straightPts = 0;		// Number of points filtered due to being in a straight line
		
		void reset(){
			setAnomalyPts(0);
			setDuplicatePts(0);
			setStraightPts(0);
		}
		public void addAnomaly(){anomalyPts++;}
		public void addDuplicate(){duplicatePts++;}
		public void addStraight(){straightPts++;}
		public String getMessage(){
			return "Duplicates: " + duplicatePts+ ", Anomalies: " + anomalyPts + ", Straights: " + straightPts+ ".";
		}
		public void setAnomalyPts(int anomalyPts) {
			this.anomalyPts = anomalyPts;
		}
		public void setDuplicatePts(int duplicatePts) {
			this.duplicatePts = duplicatePts;
		}
		public void setStraightPts(int straightPts) {
			this.straightPts = straightPts;
		}
		
	}
	
	private Anomalies mAnomalies = new Anomalies();
	
	// Constructor
	public TrackManager(boolean _current){
		myTrkPtList = new ArrayList<TrkPt>();
		currentTrack = _current;
		resetMetrics();
	}
	
	//--- Metrics management
	//	
	
	/**
	 * Initialize metrics
	 */
	private void resetMetrics (){
		startTime = System.currentTimeMillis();			// Start time of the activity
		totalTime = 0;
		totalDistance = 0;
		maxSpeed = 0;
		avgSpeedMov = 0;
		inMotion = false;
		curSegStartTime = 0;
		totalTimeMov = 0;
		
		prevTrkPt = null;
		curTrkPt = null;
		
		initializated = false;

		cumAscent = 0;
		cumDescent = 0;
		senseAscent = ASCENDING;
		prevElevation = 0;
		maxElevation = Constants.MAX_ELEVATION_METERS;
		minElevation = Constants.MIN_ELEVATION_METERS;

		mGPSPrev = null;
		
		mAnomalies.reset();			
	}
	
	
	/**
	 * Calculates speed between trkpoints
	 * @param _trkPt1 - First point
	 * @param _trkPt2 - Second point
	 * @return speed in meters per second, 0 if it cannot be calculated
	 */
	public static float calculateSpeed (TrkPt _trkPt1, TrkPt _trkPt2){
		float 	speed = 0;
		if (_trkPt1!=null){
			Location pt1 = _trkPt1.getLocation();
			Location pt2 = _trkPt2.getLocation();
			// Distance & time between last two points
			double space = pt2.distanceTo(pt1);
			double time = (_trkPt2.getTime() - _trkPt1.getTime())/1000.0; 
			// If time is 0 it means that there are two waypoints reported twice with same timestamp
			if (time<=0){	
				speed = 0;
			}
			else {
				speed = (float)(space / time);
			}
		}
		return speed;
	}	
	
	public int loadTrackFile (String _fName){
		List<TrkPt> retList = new XmlManager(_fName).readTrkXml("trkpt");
		if (retList != null){
			File f = new File (_fName);
			// Initialize
			TrkPt trkPtPrev= null;
			TrkPt trkPt=null;
			for (int i=0;i<retList.size();i++){
				trkPtPrev=trkPt;
				trkPt = retList.get(i);
				
				if (i==0){
					// Initialize metrics
					startTime = trkPt.getTime();			// Start time of the activity
					curSegStartTime = trkPt.getTime();
					totalTime = 0;
					totalTimeMov = 0;
					totalDistance = 0;
					maxSpeed = 0;
					avgSpeedMov = 0;
					inMotion = false;
					initializated = true;

					cumAscent = 0;
					cumDescent = 0;
					senseAscent = ASCENDING;
					prevElevation = 0;
					maxElevation = Constants.MAX_ELEVATION_METERS;
					minElevation = Constants.MIN_ELEVATION_METERS;

					mGPSPrev = null;
					
					mAnomalies.reset();					
					myTrkPtList.add(trkPt);
				}
				else {
					// A null point after the first aborts the load with -1, and points already
					// added stay in the list.
					if (trkPt==null || trkPtPrev==null) return -1;
					// Add speed
					float trkPtSpeed = calculateSpeed (trkPtPrev, trkPt);
					// We dont validate the point speed here. Assuming point was validated when we generated track
					trkPt.setSpeed(trkPtSpeed);
					if (trkPtSpeed > 45){
						// This is for debugging to know why a speed anomaly occurred
						Log.d("TFT", i + ", " +StringFormaters.milisToDate(trkPtPrev.getTime(), StringFormaters.TRKPT_TS) + ", " +
								trkPtPrev.getLatitude() + ", " + trkPtPrev.getLongitude() + 
								", Current: " +StringFormaters.milisToDate(trkPt.getTime(), StringFormaters.TRKPT_TS) + ": " + trkPtSpeed + ", "
								+trkPt.getLatitude() + ", " + trkPt.getLongitude());
					}
					// Add trackpoint
					myTrkPtList.add(trkPt);
					// Update metrics
					updateMetricsLoadedTrack (trkPt, trkPtPrev);
				}					
			}	
			if (myTrkPtList.size() >0){
				// The divisor is in seconds, so 5,500 ms of moving time divides as 5.5 s; only
				// more than a second of moving time gives an average.
				if (totalTimeMov > 1000) avgSpeedMov = (float)totalDistance/(totalTimeMov/1000f);
			}
			if (!currentTrack) {
				// If not the current file we get default name and color from file and shorten trackpoints
				// This is done to speed up screen painting
				setName(f.getName());
				setColor(Color.BLUE);
				// Tracks with more than 500 points are reduced to around 500 points
				if (myTrkPtList.size()>Constants.MAX_PTS_LOADED_TRK_MAPVIEW){	
					shortenTrackPts();
				}				
			}
		}
		else {
			return -1;
		}
		inMotion = false;
		return 0;
	}
	
	/**
	 * Eliminates trackpoints so the actual shown in track are as around 500 
	 * so it does not annoy because of the number of points the track has
	 * @return 0
	 */
	private int shortenTrackPts(){
		List<TrkPt> mTMShort = new ArrayList<TrkPt>();
		int i;
		// Integer step: 1,250 points gives an interval of 2 and about 625 kept points, so the
		// result is near, not exactly, 500.
		int interval = myTrkPtList.size()/Constants.MAX_PTS_LOADED_TRK_MAPVIEW;
		if (interval==0) interval = 1; 
		int mSize = myTrkPtList.size();		
		for (i=0;i<mSize;i+=interval){
			mTMShort.add(myTrkPtList.get(i));
		}
		i = myTrkPtList.size()-1;
		// The last point is always appended so the shortened track ends where the original did;
		// when the step already landed on it, it appears twice.
		if (i>0) mTMShort.add(myTrkPtList.get(i)); 
		setMyTrkPtList(mTMShort);			
		return 0;
	}
	
	TrkPt curTrkPt = null;	// Current TrackPoint info
	TrkPt prevTrkPt = null;	// Previous TrackPoint info

	private int updateMetricsLoadedTrack (TrkPt _curTrkPt, TrkPt _prevTrkPt){
		try {
			long lastSegMillis = _curTrkPt.time - _prevTrkPt.time;
			// Max Speed
			maxSpeed = maxSpeed<_curTrkPt.getSpeed()?_curTrkPt.getSpeed():maxSpeed;
			if (maxSpeed > 180) Log.d("TFT", "Veloc. Max. Excesiva!!!!!!");
			// Time
			Location loc1 = _prevTrkPt.getLocation();
			Location loc2 = _curTrkPt.getLocation();
			float lastSegDist = loc2.distanceTo(loc1);
			totalDistance += lastSegDist;
			_curTrkPt.setAcumDist(totalDistance);
			if (_curTrkPt.speed>Constants.MIN_MOV_SPEED) totalTimeMov += lastSegMillis;
			totalTime += lastSegMillis; 
			// Elevations
			calculateElevationKPIs(_curTrkPt.getAltitude());
		}
		catch (Exception e) {
			Log.d("TFT", "TrackManager. updateMetrics " + e.getMessage());
			return -1;
		}		
		return 0;
	}
	
	public int updateMetricsCurrentTrack (Boat _boat, GPSStatus mGPS){
	// Update metrics data - ONLY if trackpoint is added to the trace
		int rc = 1;	// 1: no point added, 0: point added
		
		if (!initializated) {
			resetMetrics();
			initializated = true;
		}
		totalTime = System.currentTimeMillis() - startTime;
		if (!_boat.isLocalized() || mGPS.getLastLocation().getSpeed()==0){
			// At initialization we always return as not localized. mGPSPrev=null at first loop
			// If no speed our calculations would not be correct for example with avg speed
			_boat.setSpeed(0);
			rc = 1;
		}
		else {
			if (mGPSPrev==null){
				mGPSPrev = new GPSStatus();				
				mGPSPrev.setLastLocation(mGPS.getLastLocation());
				rc = 1;
			}
			else {
				Location loc1 = mGPSPrev.getLastLocation();
				Location loc2 = mGPS.getLastLocation();
				
				// Distance between the previous and the current location
				float lastSegDist = loc2.distanceTo(loc1);
				long lastSegMillis = loc2.getTime()-loc1.getTime();
				totalDistance += lastSegDist;
				// We are in motion if segment length is sufficient
				double speedLastSeg = (double)lastSegDist/(lastSegMillis/1000.0);
				if (lastSegMillis<Constants.MOVEMENT_GAP_MILLIS && lastSegMillis>0 && speedLastSeg>0.1){
					totalTimeMov += lastSegMillis;							// Update moving time
					// Only updated here, so it uses the total distance (moving and stopped) over
					// moving seconds.
					avgSpeedMov = (float)totalDistance/(totalTimeMov/1000f);	// Update moving average speed
				}
				// Max speed tracking. Use smoothed speed
				if (maxSpeed < _boat.getSmoothSpeed()) maxSpeed = _boat.getSmoothSpeed();
				
				// Calculate elevation stats
				// Smoothed altitude prevents big altitude changes due to altitude measurement errors 
				calculateElevationKPIs (_boat.getSmoothAltitude());

				// Add new point
				addTrkPt(new TrkPt (_boat));
				
				mGPSPrev.setLastLocation(mGPS.getLastLocation());
				rc =  0;
			} // if (mGPSPrev==null)
		}
		return rc;
	}
	
	private void calculateElevationKPIs (double _elevation){
		// Elevations of 0.1 or below are treated as missing, and prevElevation of 0 means no
		// reference elevation yet.
		if (_elevation <=0.1) return;	// Ignore invalid elevations
		else if (prevElevation ==0){
			prevElevation = _elevation;
		}
		else {
			// Max and min ignore the very first valid elevation, which only seeds prevElevation.
			if (_elevation>maxElevation) maxElevation = _elevation;
			if (_elevation<minElevation) minElevation = _elevation;
			// A change of direction only flips senseAscent; the climb or drop is added on the next
			// point going the same way and only once it exceeds 4 units. Ex: prev 100, then 103,
			// 106 adds 6 and moves prev to 106.
			if (_elevation>prevElevation){
				if (senseAscent==DESCENDING){
					senseAscent=ASCENDING;					
				}
				else {
					// TEMPORAL - set parameter
					if ((_elevation - prevElevation)>Constants.HEIGHT_GAP_METERS){
						cumAscent += _elevation - prevElevation;
						prevElevation = _elevation;
					}
				}				
			}
			else {
				if (senseAscent==ASCENDING){
					senseAscent=DESCENDING;					
				}
				else {
					// TEMPORAL - set parameter
					if ((prevElevation - _elevation)>Constants.HEIGHT_GAP_METERS){
						cumDescent += prevElevation - _elevation;
						prevElevation = _elevation;
					}
				}				
			}
		}
	}	
	
	//--- Track management
	//--- --------------------------------------------------------
	/*-------------------------------------------------------------------
	 *	Check if the point is an anomaly
	 *--------------------------------------------------------------------
	 */
	private boolean isAnomaly (TrkPt _trkPt){
		boolean					isAnomaly = true;
		float					calculatedSpeed;
		float					largerSpeed;
		float					speedDiff = 0;

		// Points without a valid timestamp are treated as anomalies
		if (_trkPt.getTime() < 1000) {
			return (true);
		}
		
		// Don't evaluate first seconds of the track
		if (myTrkPtList.size()<=2) return false;
		
		// Obtain speed based on last point evaluated
		calculatedSpeed = calculateSpeed (lastEvalTrkPt, _trkPt);
		// Max speed - Max registered
		largerSpeed = Math.max(calculatedSpeed, _trkPt.getSpeed());		
		// Relative difference against the larger of the two speeds; Ex: reported 10, computed 12
		// gives 2/12 ≈ 0.17, which is an anomaly above 0.15.
		if (largerSpeed>0) speedDiff = Math.abs(calculatedSpeed - _trkPt.getSpeed()) / largerSpeed;
		if (speedDiff>Constants.MAX_DIF_CALC_GPS_SPEED_PERCENT){
			Log.d("TFT", "TheFastTrackActivity. isAnomaly pt:" + (getTrackSize()-1) + " " +
					StringFormaters.milisToDate(_trkPt.getTime(), StringFormaters.TRKPT_TS) + ", " +
					"TrlPt Speed: " + _trkPt.getSpeed() + ", " +
					"Calc Speed: " + calculatedSpeed + ", " +
					"Diff:" + speedDiff + ", " +
					"lat,lon: " + _trkPt.getLatitude() + ", " + _trkPt.getLongitude());
		}
		else {
			isAnomaly = false;
		}
		return isAnomaly;
	}

	/**
	 * Check if trackpoint is a duplicate
	 * @return boolean to indicate wheather it is a duplicate
	 */
	private boolean isDuplicateTrkPt (TrkPt _trkPt){
		boolean isDuplicate = false;
		// Check for invalid point. Points taken before we get first track
		if (myTrkPtList.size()<=2) return isDuplicate;
		// Check with last point in Track
		TrkPt mLastPt = myTrkPtList.get(myTrkPtList.size()-1);
		// TODO: Maybe check with referenced to last GPS received point
		if (_trkPt.getLatitude() == mLastPt.getLatitude() && 
			_trkPt.getLongitude() == mLastPt.getLongitude() &&
			(Math.abs(_trkPt.getSpeed() - mLastPt.getSpeed()) < (float)0.01)){
			isDuplicate = true;
		}
		return isDuplicate;
	}
	
	
	/**
	 * Check if last saved trackpoint is in a straight line
	 * @param _trkPt
	 * @return true if the point continues a straight line
	 */
	private boolean isStraightLine  (TrkPt _trkPt){
		boolean isStraightLine = false;
		// Check for invalid point. Points taken before we get first track
		if (myTrkPtList.size()<=2) return isStraightLine;
		// Check if last point is in a straight line
		// TODO: Maybe check with referenced to last GPS received point
		if (Math.abs(lastEvalTrkPt.getBearing() - _trkPt.getBearing())>3) return isStraightLine;
		
		// If we get here the bearing has changed at most 3 degrees
		Location pt1 = myTrkPtList.get(myTrkPtList.size()-2).getLocation();
		Location pt2 = myTrkPtList.get(myTrkPtList.size()-1).getLocation();
		Location pt3 = _trkPt.getLocation();
		
		// Angular distance should be lower
		if (FuncionesNauticas.courseEvolution(pt1, pt2, pt1, pt3)>Constants.STRAIGHT_LINE_DIFF) return isStraightLine;
		if (FuncionesNauticas.courseEvolution(pt1, pt2, pt2, pt3)>Constants.STRAIGHT_LINE_DIFF) return isStraightLine;
		
		return true;		
	}
	
	private boolean isStillStopped  (TrkPt _trkPt){
		// Check for double zero
		if (_trkPt.getSpeed()==0 && lastEvalTrkPt.getSpeed()==0)
			return true;
		else
			return false;
	}	
	
	public boolean isInitialzed() {
		return this.initializated;
	}
	
	public void initialize(){
		if (!this.initializated) this.initializated = true;
	}
	
	// Last evaluated trackpoint for duplicates. Not saved points can count
	TrkPt lastEvalTrkPt = null;
	
	protected int addTrkPt (TrkPt _trkPt){
		long curMillis;
		
		// Filters only run once more than two points are stored, so the first three candidates are
		// always kept.
		if (myTrkPtList.size()>2){
			// Check if it is an anomaly based on position and speed
			if (isAnomaly(_trkPt)) {
				mAnomalies.addAnomaly();
				// Rejected points still become lastEvalTrkPt, so the next speed and bearing checks
				// compare against them, not against the last stored point.
				lastEvalTrkPt = _trkPt;
				return 0;
			}
			
			// Check if within a straight line (max 10 secs. high threashold to improve performance) 
			curMillis = System.currentTimeMillis();
			// Duplicate, straight-line and stopped filters are skipped after 10 s without a stored
			// point, forcing one point through so the track never goes silent longer.
			if ((curMillis - lastPtTS)<10000){
				// Check if it is a duplicate point
				if (isDuplicateTrkPt(_trkPt)) {
					mAnomalies.addDuplicate();
					lastEvalTrkPt = _trkPt;
					return 0;
				}
				// Check if point is going in a straight line. We have enough information
				if (isStraightLine(_trkPt)) {
					mAnomalies.addStraight();
					lastEvalTrkPt = _trkPt;
					return 0;
				}			
				// This check was added for those periods when GPS provides a lot of stopped positions
				if (isStillStopped(_trkPt)) {
					mAnomalies.addStraight();
					lastEvalTrkPt = _trkPt;
					return 0;
				}			
			}
			else {
				Log.d("TFT", "TrackManager. addTrkPt more than 10 seconds without point");
			}
		} 
		lastEvalTrkPt = _trkPt;
		// Add the new point to the track list
		try {
			// Include debug info in trackpoint
			_trkPt.debug = mAnomalies.getMessage();
			mAnomalies.reset();
			myTrkPtList.add(_trkPt);
			lastPtTS = System.currentTimeMillis();
		}
		catch (Exception e) {
			Log.d("TFT", "TrackManager. addTrkPt " + e.getMessage());
			return -1;
		}
		
		return 0;
	}
	

	protected int getTrackSize (){
		return myTrkPtList.size();
	}
	
	protected int deleteTrack(){
		try {
			myTrkPtList.clear();
			resetMetrics();
		}
		catch (Exception e){
			Log.d("TFT", "TrackManager. deleteTrack " + e.getMessage());
			return -1;
		}
		return 0;
	}

	//--- Track metrics
	//--- ---------------------------------------------------------
	

	// Getters and setters
	public List<TrkPt> getMyTrkPtList() {
		return myTrkPtList;
	}
	public void setMyTrkPtList(List<TrkPt> myTrkPtList) {
		this.myTrkPtList = myTrkPtList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public long getStartTime() {
		return startTime;
	}
	public double getTotalDistance() {
		return totalDistance;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public long getTotalTimeMov() {
		return totalTimeMov;
	}
	/**
	 * Generates the distance, speed and cumulated time of each Conconi segment
	 */
	private void generateConconi(){
		int i;
		for (i=0;i<50;i++){
			conconiDist[i]= conconiSegmentDist * (i+1);
			// Speed starts at conconiStartSpeed km/h and rises 0.30 km/h per segment; Ex: segment
			// 0 at 10 km/h is 2.78 m/s, so 200 m takes 72 s.
			conconiSpeed[i]=(conconiStartSpeed + 0.30*i)/Constants.MPS_TO_KMH;	// km/h to m/s
			conconiTime[i]= conconiSegmentDist/conconiSpeed[i];
			// conconiTime holds cumulative seconds to reach the end of each segment.
			if (i>0) conconiTime[i] += conconiTime[i-1];				// cumulated time 
		}
		conconiCalculated = true;
		Log.d("TFT", "Conconi Dist:" + conconiDist[0] + "   " + conconiDist[1] + "   " + conconiDist[2] + "   " + conconiDist[3] + "   " + conconiDist[4]);
		Log.d("TFT", "Conconi Speed:" + conconiSpeed[0] + conconiSpeed[1] + "   " + conconiSpeed[2] + "   " + conconiSpeed[3] + "   " + conconiSpeed[4] + "   " + conconiSpeed[5] + "   " + conconiSpeed[6] + "   " + conconiSpeed[7] + "   " + conconiSpeed[8] + "   ");
		Log.d("TFT", "Conconi Time:" + conconiTime[0] + "   " + conconiTime[1]+ "   " + conconiTime[2]+ "   " + conconiTime[3]+ "   " + conconiTime[4]+ "   " + conconiTime[5]+ "   " + conconiTime[6]+ "   " + conconiTime[7]+ "   " + conconiTime[8]+ "   ");
	}
	
	private int getConconiSegment(long _time){
		int i=0;
		// Returns the first segment whose cumulative end time is not yet passed, capped at 49 so
		// indexes stay inside the 50-entry arrays.
		while(conconiTime[i]<_time && i<49){
			i++;
		}
		return i;
	}
	
	public double getEffectiveDistance(){
		double distance;
		int mSize = myTrkPtList.size();

		// Empty list
		if (mSize==0) {
			distance=0;
		}
		// Accumulated distance calculation
		else
		// If it is not Conconi we calculate distance with first and last point
		if (!conconi)
			distance = getMyTrkPtListLastElement().getLocation().distanceTo(getMyTrkPtListFirstElement().getLocation());
		else {
			if (!conconiCalculated) generateConconi();
			
			// Total time
			long totTime = getTotalTime() / 1000;
			// Segment calculation
			// When the time is well before the first checkpoint we characterize entire distance to be the minimum segment
			int curSegment = getConconiSegment(totTime);
			// Base distance calculation
			double segmentDistance= (curSegment>0)? conconiDist[curSegment-1]:0;
			// Elapsed time since we started segment
			long offset = (curSegment>0)? (long)(totTime - conconiTime[curSegment-1]):totTime;
			// And new total distance is
			distance = segmentDistance + conconiSpeed[curSegment] * offset;		
		}
		
		return distance;
	}
	
	public float getMaxSpeed() {
		return maxSpeed;
	}
	public float getAvgSpeed(){
		if (totalTime<0.1)
			return 0;
		else {
			return (float)totalDistance/(totalTime/1000f);
		}
	}
	public float getEffectiveSpeed(){
		float speed;
		if (totalTime<0.1)
			speed = 0;
		else {
			speed = (float)(getEffectiveDistance()/(totalTime/1000f));
			// If it is probably a conconi we calculate speed based on generate course treatment
			if (conconi) {
				// To the synthetic course calculation
				if (!conconiCalculated){
					// first time we can't calculate
					speed = 0;
				}
				else{
					long totTime = getTotalTime() / 1000;
					speed = (float) conconiSpeed[getConconiSegment(totTime)];
				}
			}
		}
		return speed;
	}

	public float getAvgSpeedMov() {
		return avgSpeedMov;
	}
	public double getCumAscent() {
		return cumAscent;
	}
	public double getCumDescent() {
		return cumDescent;
	}
	public double getMaxElevation() {
		return maxElevation;
	}
	public double getMinElevation() {
		return minElevation;
	}
	public boolean isInMotion() {
		return inMotion;
	}

	public TrkPt getMyTrkPtListElement(int i) {
		TrkPt trackPoint = null;
		int mSize = myTrkPtList.size();
		// Out-of-range indexes return null; a negative index is not checked and makes get throw.
		if (mSize==0 || mSize <= i) return trackPoint;
		trackPoint = myTrkPtList.get(i);		
		return trackPoint;
	}
	public TrkPt getMyTrkPtListFirstElement() {
		TrkPt trackPoint = null;
		int mSize = myTrkPtList.size();
		if (mSize==0) return trackPoint;
		trackPoint = myTrkPtList.get(0);
		return trackPoint;
	}
	public TrkPt getMyTrkPtListLastElement() {
		TrkPt trackPoint = null;
		int mSize = myTrkPtList.size();
		if (mSize==0) return trackPoint;
		trackPoint = myTrkPtList.get(mSize-1);
		return trackPoint;
	}
	
}
