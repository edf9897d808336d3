package com.meldavia.thefasttrack;

import android.location.Location;

import com.meldavia.util.SoftValue;

public class Boat {
	static public float MIN_SPEED=(float)0.2;
	static public int  NUM_MAX_SPEED_VALUES=2; // Numero de telemetrías consideradas para calcular velocidad Máxima
	static public int  NUM_HEIGHT_VALUES=5;    // Numero de telemetrías consideradas para calcular la altura (elevación)
											
	// Lists of variable objects
	private static int SMOOTH_UPDATE_MILLIS=1000; // Time between evaluation of each smooth value
	private static int  SPEED=0; // Soft value for Speed
	private static int  VMG=1;   // Soft value for VMG
										
	long lastUpdate=0;
	long lastUpdateSmoothVals=0;  // timestamp used to check update
	private boolean localized=true;
	double altitude=0;
	
	private int[] numSmoothSeconds={5,10}; // Seconds considered for smoothing Speed and VMG values

	// Attributes directly calculated by GPS
	private double latitude;
	private double Longitude;
	private float  speed;	
	float bearing; // Bearing, Course, degrees true
	
	// Attributes feed on Stop race status  
	char legType;
	int  diffCount;     // how many ticks off of my bearing to wpt I am
	float bearingToWpt; // The bearing angle from the current location to the target waypoint
	
	
	// Attributes introduced by the user in the Stop interface 
	float windDir;  
	boolean windDirAuto; // indicates if the wind direction has been calculated by the app
	
	// Attributes calculated by the app
	float vmg;      
	float deviance; // Angle between Bearing to the wpt and Course
	
	// Attributed calculated and temporally stored
	float maxSpeed;
	
	private SoftValue smoothAltitude;  // Object to obtain altitude smooth value
	private SoftValue smoothSpeedMax;  // Object to obtain max speed smooth value 
	private SoftValue smoothSpeed;     // Object to obtain speed smooth value
	private SoftValue smoothVMG;       // Object to obtain VMG smooth value
	

	public Boat(double latitude, double longitude, float speed, float bering) {
		super();
		this.latitude = latitude;
		this.Longitude = longitude;
		this.speed = speed;
		this.bearing = bering;
		
		// Other flags
		lastUpdate=0;
		lastUpdateSmoothVals=0;
		legType=' ';
		diffCount=0;
		bearingToWpt=0;
		// A new boat starts as not localized, overriding the field initializer.
		localized=false;
		
		// Stop attributes
		windDir=-1; // No wind direction defined
		windDirAuto=true; // By default
		vmg=(float)0.0;
		deviance=180;
		
		// Maximum speed		
		maxSpeed=speed;

		// Altitude
		altitude=0;	
		
		// Soft values initialization
		smoothAltitude=new SoftValue(NUM_HEIGHT_VALUES);
		smoothSpeedMax= new SoftValue(NUM_MAX_SPEED_VALUES);
		smoothSpeed=new SoftValue(numSmoothSeconds[SPEED]);
		smoothVMG=new SoftValue(numSmoothSeconds[VMG]);
	}
	
	
	public float getBearingToWpt() {
		return bearingToWpt;
	}

	public void setBearingToWpt(float bearingToWpt) {
		this.bearingToWpt = bearingToWpt;
	}
	
	
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	

	public double getLongitude() {
		return Longitude;
	}

	public void setLongitude(double longitude) {
		this.Longitude = longitude;
	}

	public Waypoint getAsWaypoint()
	{
		return new Waypoint(getLatitude(),getLongitude());		
	}
	
	public Location getLocation()
	{
		// The provider name is only a label. Only latitude and longitude are set, so time, speed
		// and accuracy stay unset.
		Location boatLoc = new Location("dummyLocation");
		boatLoc.setLatitude(latitude);
		boatLoc.setLongitude(Longitude);
		return boatLoc;
	}
	public float getSpeed() {
		return speed;
	}
	
	public float getSmoothSpeed() {
		return smoothSpeed.getSoftValue();
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
		
		// Set the maximum speed value
		float curSoft = smoothSpeedMax.getSoftValue();
		// maxSpeed follows the smoothed maximum over NUM_MAX_SPEED_VALUES samples, not the raw
		// speed, so a single spike does not set it. It only ever grows here. The soft value read
		// is from earlier samples, because the new speed is fed in later by updateSmoothValues.
		if ( curSoft > maxSpeed) maxSpeed = curSoft;		
	
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}
	
	private void updateSmoothValues()
	{
		// Add values to soft Objects
		smoothSpeed.setSoftValue(speed);
		smoothSpeedMax.setSoftValue(speed);
		// A zero VMG is not fed, so the smoothed VMG keeps averaging the last non-zero values
		// instead of being pulled toward zero.
		if ( vmg !=0)
			smoothVMG.setSoftValue(vmg);
		smoothAltitude.setSoftValue((float)altitude);
	}
	
    /**
     * @param _lastUpdate
     *            the lastUpdate to set
     */
    public void setLastUpdate(long _lastUpdate) {
  		
		// Update smooth values as required
		if ( lastUpdateSmoothVals + SMOOTH_UPDATE_MILLIS < _lastUpdate )
		{
			// Smooth values are sampled at most once per SMOOTH_UPDATE_MILLIS, and only when
			// strictly more time has passed. For example, after a sample at 5000 the next one
			// comes at 6001 or later, and 6000 is skipped. With lastUpdateSmoothVals at 0, the
			// first sample needs a timestamp above 1000.
			lastUpdateSmoothVals = _lastUpdate;
			updateSmoothValues();
		}
		

		
		this.lastUpdate = _lastUpdate;
	}

	public char getLegType() {
		return legType;
	}

	public void setLegType(char legType) {
		this.legType = legType;
	}

	public int getDiffCount() {
		return diffCount;
	}

	public void setDiffCount(int diffCount) {
		this.diffCount = diffCount;
	}
	
	public boolean  isLocalized()
	{
		return localized;
	}

	public void setLocalized(boolean localized) {
		this.localized = localized;
		
		// Reset speed and altitude soft values
		if ( !this.localized )
		{
			// Only speed and altitude are cleared. The max-speed and VMG soft values keep their
			// samples across a loss of position.
			smoothSpeed.resetSoftValues();
			smoothAltitude.resetSoftValues();
		}
	}

	
	public float getWindDir() {
		return windDir;
	}

	
	public void setWindDir(float windDir, boolean auto) {
		this.windDir = windDir;
		this.windDirAuto = auto;
	}

	
	public boolean isWindDirAuto() {
		return windDirAuto;
	}

	public void setWindDirAuto(boolean windDirAuto) {
		this.windDirAuto = windDirAuto;
	}

	
	public float getVmg() {
		return vmg;
	}
	
	public float getSmoothVmg() {
		return smoothVMG.getSoftValue();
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


	public float getMaxSpeed() {
		return maxSpeed;
	}


	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	public int getLegWindType(){
		
		// Unknown Wind direction --> Default leg type is Ceñida
		int legWindType=Constants.LEG_UP_WIND;
		// A leg type is only derived when the wind direction was set by hand. With an automatic
		// wind direction the result stays 0, meaning upwind. The result 1 matches
		// Constants.LEG_DOWN_WIND. The int casts truncate, so 179.9 degrees becomes 179.
		if ( !isWindDirAuto())
		{
			FuncionesNauticas myFN = new FuncionesNauticas();			
			
			// Set Type of leg			
			if ( myFN.DiferenciaRumbos((int)bearing, (int)windDir) > 90 )
				legWindType=Constants.LEG_DOWN_WIND; // Popa
		}
		
		return legWindType;
	}
	
	/*
	 * Retorna legWindType Pasando un Waypoint como activo
	 */
	public int getLegWindType(Waypoint _wpt) {
		
		// Unknown Wind direction --> Default leg type is Ceñida
		int legWindType=Constants.LEG_UP_WIND;
		if ( !isWindDirAuto())
		{
			FuncionesNauticas myFN = new FuncionesNauticas();
			// Same rule as above, but it uses the bearing from the boat to the given waypoint
			// instead of the current course.
			int wptAng = (int)myFN.CalculaDemora(this.latitude, this.Longitude, 
					                             _wpt.getLatitude(), _wpt.getLongitude());
			// Set Type of leg			
			if ( myFN.DiferenciaRumbos(wptAng, (int)windDir) > 90 )
				legWindType=Constants.LEG_DOWN_WIND; // Popa
		}
		
		return legWindType;

	}

	
	public double getAltitude() {
		return altitude;
	}
	
	public double getSmoothAltitude() {
		return smoothAltitude.getSoftValue();
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	/**
	 *  Define the time for softvalues
	 */
	
	public void setNumSmoothSeconds( int[] numSeconds)
	{
		numSmoothSeconds=numSeconds;
		// This replaces both soft values, so all accumulated samples are lost. The array needs at
		// least two entries, indexed by SPEED and VMG, or an ArrayIndexOutOfBoundsException is
		// thrown. The array is kept by reference.
		smoothSpeed=new SoftValue(numSmoothSeconds[SPEED]);
		smoothVMG=new SoftValue(numSmoothSeconds[VMG]);
		
	}

}
