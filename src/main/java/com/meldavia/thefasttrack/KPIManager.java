/*
 * Turns live boat, waypoint and track data into display-ready KPI objects, each holding a value
 * string and a unit string, for a numeric KPI code. getKPI is the single dispatcher: it reads the
 * unit preference once, routes the code to one getter, and then stamps the KPI's name from a
 * string array indexed by that same code. Boat and waypoint figures come from the activity, while
 * track statistics come from the TrackManager bound at construction. getAllKPI and getFullReport
 * build on getKPI to assemble every KPI and then a text report. The shared speed and distance
 * formatters convert the raw values into knots, km/h or mph, and into nm, km/m or mi/ft, according
 * to a small integer format code.
 */
package com.meldavia.thefasttrack;

import com.meldavia.util.StringFormaters;

import java.util.ArrayList;
import java.util.List;

/*************************************************************************
 * Gestiona los KPI
 * 
 ************************************************************************/
public class KPIManager {
	
	private TheFastTrackActivity mTFT;
	private TrackManager mTrkMgr;
	/**
	 * True when bound to the activity's own track manager, false for a separately supplied one;
	 * getTime uses it to pick how elapsed time is measured.
	 */
	private boolean currentTrack = true;

	/**
	 * Binds to the activity's current track manager, so getTime reports the live total time.
	 */
	public KPIManager(TheFastTrackActivity _mTFT){
		mTFT = _mTFT;
		mTrkMgr = _mTFT.mTrackMgr;
		currentTrack = true;
	}
	/**
	 * Binds to another track, such as an imported one, so getTime derives elapsed time from that
	 * track's stored points.
	 */
	public KPIManager(TheFastTrackActivity _mTFT, TrackManager _mTrkMgr){
		mTFT = _mTFT;
		mTrkMgr = _mTrkMgr;
		currentTrack = false;
	}	
	
	//Obtiene el valor de un KPI
	public KPI getKPI (int _kpiCode) {
		
		// One format code drives every unit conversion below; 0, 3 and 4 give knots for speeds,
		// for example.
		int units = mTFT.getPreferenceUnitsType();
		// The KPI codes double as indices into this label array, so it needs an entry for every
		// code that is dispatched.
		String[] KPILabels = mTFT.getBaseContext().getResources().getStringArray(R.array.KPITypesEngShorted);
		KPI mKPI = new KPI();
		
		//Seleccionamos el KPI que corresponde
		switch (_kpiCode){
		  case Constants.KPI_BEARING:
			  mKPI = getBearing (mTFT.myBoat);
		    break;
		  case Constants.KPI_COURSE:
			  mKPI = getCourse (mTFT.myBoat);
			break;
		  case Constants.KPI_DEVIANCE:
			  // A negative current waypoint index means no waypoint is active, so waypoint-based
			  // KPIs show a placeholder instead of being computed.
			  if (mTFT.getCurrentWpt() >= 0)
				  mKPI.value = getDeviance (mTFT.myBoat);
			  else mKPI.value = "---\u00ba";
		    break;
		  case Constants.KPI_DIST_EFFECT:
			  mKPI = getEffectiveDistance(units);
			break;
		  case Constants.KPI_DIST_ARRIVE:
			  if (mTFT.getCurrentWpt() >= 0)
				  mKPI = getPendingDistance (mTFT.myBoat, mTFT.myWpt.get(mTFT.getCurrentWpt()), units);
			  else	mKPI.value = "---";
			break;
		  case Constants.KPI_DIST_TOTAL:
			  mKPI = getTotalDistance (units);
			break;
		  case Constants.KPI_ELEVATION:
			  mKPI = getAltitude(mTFT.myBoat, units);
			break;
		  case Constants.KPI_ELEVATION_CUM_ASC:
			  mKPI = getElevationCumAscent (units);
			break;
		  case Constants.KPI_ELEVATION_CUM_DESC:
			  mKPI = getElevationCumDescent (units);
			break;
		  case Constants.KPI_ELEVATION_MAX:
			  mKPI = getElevationMax (units);
			break;
		  case Constants.KPI_ELEVATION_MIN:
			  mKPI = getElevationMin (units);
			break;
		  case Constants.KPI_ETA:
			  if (mTFT.getCurrentWpt() >= 0)
				  mKPI = getETA (mTFT.myBoat, mTFT.myWpt.get(mTFT.getCurrentWpt()));
			  else mKPI.value = "--h--'--'' ";
			break;
		  case Constants.KPI_LATITUDE:
			  mKPI.value = getLatitude(mTFT.myBoat, mTFT.getPreferenceDegreeType());
		    break;
		  case Constants.KPI_LONGITUDE:
			  mKPI.value = getLongitude(mTFT.myBoat, mTFT.getPreferenceDegreeType());
		    break;
		  case Constants.KPI_RELATIVE_BEARING:
			  mKPI = getRelativeBearing(mTFT.myBoat);
		    break;
		  case Constants.KPI_SPEED:
			  mKPI = getSpeed(mTFT.myBoat, units);
			break;
		  case Constants.KPI_SPEED_AVG:
			  mKPI = getAvgSpeed(units);
			break;
		  case Constants.KPI_SPEED_AVG_MOV:
			  mKPI = getAvgSpeedMov(units);
			break;
		  case Constants.KPI_SPEED_EFFECT:
			  mKPI = getEffectiveSpeed(units);
			break;
		  case Constants.KPI_SPEED_MAX:
			  mKPI = getMaxSpeed(mTFT.myBoat, units);
			break;
		  case Constants.KPI_SPEED_SMOOTH:
			  mKPI = getSmoothSpeed(mTFT.myBoat, units);
			break;
		  case Constants.KPI_TIME_MOV:
			  mKPI = getTotalTimeMov();
			break;
		  case Constants.KPI_TIME_TOTAL:
			  mKPI.value = getTime();
			break;
		  case Constants.KPI_VMG:
			  if (mTFT.getCurrentWpt() >= 0)
				  mKPI = getCurrentVMG (mTFT.myBoat, units);
			  else mKPI.value = "---.-";
			break;
		  case Constants.KPI_VMG_AVG:
			  mKPI = getAverageVMG(mTFT.myLegList, units);
			break;
		  case Constants.KPI_VMG_SMOOTH:
			  if (mTFT.getCurrentWpt() >= 0)
				  mKPI = getSmoothVMG (mTFT.myBoat, units);
			  else mKPI.value = "---.-";
			break;
		  case Constants.KPI_VMG_WIND:
			  mKPI = getWindVMG (mTFT.myBoat, units);
			break;
		  case Constants.KPI_COMPASS:
			  mKPI = getCompass ();
			break;		  
		}
		// The name is set after the switch because most branches replace mKPI with a freshly built
		// object.
		mKPI.name = KPILabels[_kpiCode];
		return mKPI;
	}

	//Recupera todos los KPIs
	protected List<KPI> getAllKPI () {
		
		List<KPI> mKPIs = new ArrayList<KPI>();
		// Fetches codes 0 to 27 in order, so list position i holds the KPI for code i, and
		// getFullReport relies on that order.
		for (int i =0; i < 28; i++) { //tengo todos los KPI		
			KPI retVal = new KPI ();
			retVal = getKPI(i);
			mKPIs.add(retVal);
		}
		
		return mKPIs;
	}
	
	//Formatea un informe con todos los KPIs
	protected String getFullReport () {
		
		List<KPI> mKPIs = getAllKPI();//tengo todos los KPI
		// The flag array is indexed in step with the KPI list: a 1 at position i puts KPI code i
		// into the report, and the array needs at least as many entries as the list.
		int[] flagArray = mTFT.getBaseContext().getResources().getIntArray(R.array.flagsKPIReport); //para saber que KPI se formatea
		
		// When elevation metrics are hidden, a second flag table replaces the first, which lets
		// the report skip those KPIs without a separate code path.
		if (!mTFT.getPreferenceShowElevationMetrics())
			flagArray = mTFT.getBaseContext().getResources().getIntArray(R.array.flagsKPIReportNoElevation);

		//Preparo los datos
		String retVal = mTFT.getBaseContext().getResources().getString(R.string.st_kpi_report_header);
		retVal += "\n";
		retVal += "\n" + mTFT.getBaseContext().getResources().getString(R.string.st_kpi_report_body1) + " " + getStartTime();
		retVal += "\n";
		retVal += "\n" + mTFT.getBaseContext().getResources().getString(R.string.st_kpi_report_body2);
		
		//recupero los KPI
		for (int i = 0; i < mKPIs.size(); i++) {
			if (flagArray[i] == 1){
				KPI kpi = mKPIs.get(i);
				// Each selected KPI becomes one indented line of the form "name: value unit".
				retVal += "\n\t\t" + kpi.name + ": " + kpi.value + " " + kpi.unit;
			}
		}
		
		return retVal;
		
	}
	
	
	/**
	 * Converts a raw speed with the MPS_TO_* factors and keeps one decimal. Codes 0, 3 and 4 give
	 * knots, 1 gives km/h and 2 gives mph. Any other code leaves the KPI just as it was
	 * constructed.
	 */
	public static KPI formatSpeedVal (float _val, int _fmt){
		KPI _retVal = new KPI(); 
		//el valor lo saca de unas unidades estandar, intentamos representarlo en las del show
		switch (_fmt) {
			case 0:
			case 3:
			case 4:
				_retVal.value = StringFormaters.formatFloat((float) (_val * Constants.MPS_TO_KNOTS), 1);
				_retVal.unit = "kt";
			    break;
			case 1:
				_retVal.value = StringFormaters.formatFloat((float) ((_val) * Constants.MPS_TO_KMH), 1);
				_retVal.unit = "km/h";
			    break;
			case 2:
				_retVal.value = StringFormaters.formatFloat((float) ((_val) * Constants.MPS_TO_MPH), 1);
				_retVal.unit = "mph";
			    break;
			default: 
			    break;
		}
		
		return _retVal;
	}
	
	/**
	 * Converts a raw distance with the MTS_TO_* factors. Code 0 gives nautical miles with two
	 * decimals, 1 and 3 give metric units, and 2 and 4 give imperial units. Any other code leaves
	 * the KPI unset.
	 */
	public static KPI formatDistanceVal (float _val, int _fmt){
		KPI _retVal = new KPI(); 
		//el valor lo saca de unas unidades estandar, intentamos representarlo en las del show
		switch (_fmt) {
		
			case 0:
				_retVal.value = StringFormaters.formatFloat((float) ((_val) * Constants.MTS_TO_NM),2);
				_retVal.unit = "nm";
			    break;
			case 1:
			case 3:
				// The unit switches at 1000 m, so 1500 gives 1500 / 1000 = 1.5 in km with two
				// decimals, while 800 gives 800 in whole metres.
				if (_val > 1000f){
					_retVal.value = StringFormaters.formatFloat(_val / 1000f, 2);
					_retVal.unit = "km";
				} else {
					_retVal.value = StringFormaters.formatFloat(_val, 0);
					_retVal.unit = "m";
				}
			    break;
			case 2:
			case 4:
				// The unit switches at one mile: above it the value is shown in miles with two
				// decimals, otherwise in whole feet.
				if (((_val) * Constants.MTS_TO_MILES) > 1d) {
					_retVal.value = StringFormaters.formatFloat((float) ((_val) * Constants.MTS_TO_MILES), 2);
					_retVal.unit = "mi";
				} else {
					_retVal.value = StringFormaters.formatFloat((float) ((_val) * Constants.MTS_TO_FEETS), 0);
					_retVal.unit = "ft";
				}
			    break;
			default: 
			    break;
		}
		
		return _retVal;
	}
	
	
	protected KPI getAltitude(Boat _mBoat, int _fmt){
		KPI _retVal = new KPI(); 
		
		// Only codes 0 to 2 are handled here, so codes 3 and 4 fall to the default branch and
		// return the KPI without a value or unit.
		switch (_fmt) {
			case 0:
			case 1:
					_retVal.value = StringFormaters.formatFloat((float) _mBoat.getAltitude(),1);
					_retVal.unit = "m";
			    break;
			case 2:
				_retVal.value = StringFormaters.formatFloat((float) ((_mBoat.getAltitude() * Constants.MTS_TO_FEETS)), 1);
				_retVal.unit = "ft";
			    break;
			default: 
			    break;
		}
		return _retVal;
	}
	
	
	protected KPI getSpeed(Boat _mBoat, int _fmt){
		float _val = _mBoat.getSpeed();
		return formatSpeedVal (_val, _fmt);
	}
	
	
	protected KPI getSmoothSpeed(Boat _mBoat, int _fmt){
		float _val = _mBoat.getSmoothSpeed();
		return formatSpeedVal (_val, _fmt);
	}

	
	protected KPI getBearing (Boat _mBoat){
		KPI _retVal = new KPI(); 
		int bearing;
		_retVal.value  = "---\u00ba";
		
		if (mTFT.getCurrentWpt() >= 0){
			bearing = (int) _mBoat.getBearingToWpt();
			// The int cast truncates the bearing, and a negative bearing is moved into 0 to 359 by
			// adding 360, so -30 becomes 330.
			if (bearing < 0)  bearing = 360 + bearing;
			_retVal.value  = StringFormaters.bearingThreeDigits(bearing);
		}
		
		return _retVal;
	}
	
	protected KPI getRelativeBearing (Boat _mBoat){
		KPI _retVal = new KPI(); 
		_retVal.value  = "---\u00ba";
		int bearing;
		
		if (mTFT.getCurrentWpt() >= 0)	{ 
			bearing = (int) _mBoat.getBearingToWpt();
			if (bearing < 0)  bearing = 360 + bearing;
			
			// The normalised bearing to the waypoint and the boat's course are both passed as ints
			// to the signed course difference.
			FuncionesNauticas mFN = new FuncionesNauticas();
			bearing = mFN.DiferenciaRumbosConSigno(bearing, (int) _mBoat.getBearing());
			_retVal.value  = StringFormaters.bearingThreeDigits(bearing);
		}
		
		return _retVal;
	}
	
	protected KPI getCourse (Boat _mBoat){
		KPI _retVal = new KPI(); 
		// The course is truncated to an int and is not normalised like the bearing is.
		_retVal.value  = StringFormaters.bearingThreeDigits((int) _mBoat.getBearing());
		return _retVal;
	}
	

	//Devuelve el valor VMG del ultimo tramo con principio o vertice en el WPT actual
	protected KPI getAverageVMG (List<Leg> _legList, int _fmt){
		KPI _retVal = new KPI(); 
		Leg mLeg;
		float mVMG = 0;
		
		if (mTFT.getCurrentWpt() < 0) {
			// Formatting a zero first keeps the unit label for the current preference, and only
			// the value is then replaced by the placeholder.
			_retVal = formatSpeedVal (0, _fmt); 
			_retVal.value = "---.-";
		} else {
			// Only the last leg in the list is used; with an empty list the VMG stays 0.
			if (_legList.size() > 0) {
				mLeg = _legList.get(_legList.size() - 1);
				mVMG = mLeg.getVmg();
			}
			_retVal = formatSpeedVal (mVMG, _fmt);
		}
		return _retVal;
	}

	
	
	protected KPI getWindVMG (Boat _mBoat, int _fmt){
		KPI _retVal = new KPI(); 
		
		// When wind direction is set automatically, no wind VMG is computed and only the unit plus
		// a placeholder are returned.
		if (_mBoat.isWindDirAuto()) {
			_retVal = formatSpeedVal (0, _fmt); 
			_retVal.value = "---.-";
		} else {
			FuncionesNauticas mFN = new FuncionesNauticas();
		    float diffAngle = mFN.DiferenciaRumbos((int) _mBoat.getBearing(), (int) _mBoat.getWindDir());
		    // The speed is projected onto the wind direction with the cosine of the angle
		    // difference, so a 60° difference at speed 3 gives 3 × 0.5 = 1.5.
		    float wVMG = (float) (Math.cos(diffAngle * Math.PI / 180) * _mBoat.getSpeed());
		    // The cutoff is applied to the raw value before unit conversion, so any projection
		    // below 1 is shown as zero.
		    if (wVMG < 1) wVMG = 0;
			_retVal = formatSpeedVal (wVMG, _fmt); 
		}

		return _retVal;
	}
	
	//Devuelve el valor VMG del ultimo tramo con principio o vertice en el WPT actual
	protected KPI getCurrentVMG (Boat _mBoat, int _fmt){
		KPI _retVal = new KPI(); 
		
		if (mTFT.getCurrentWpt() < 0)	{
			_retVal = formatSpeedVal (0, _fmt); 
			_retVal.value = "---.-";
		} else {
			float curVMG = _mBoat.getVmg();
			_retVal = formatSpeedVal (curVMG, _fmt); 
		}

		return _retVal;
	}
	
	//Devuelve el valor VMG SMOOTH del ultimo tramo con principio o vertice en el WPT actual
	protected KPI getSmoothVMG (Boat _mBoat, int _fmt){
		KPI _retVal = new KPI(); 
		
		if (mTFT.getCurrentWpt() < 0)	{
			_retVal = formatSpeedVal (0, _fmt); 
			_retVal.value = "---.-";
		} else {
			float curVMG = _mBoat.getSmoothVmg();
			_retVal = formatSpeedVal (curVMG, _fmt); 
		}

		return _retVal;
	}
	
	protected String getDeviance (Boat _mBoat){
		// A deviance is reported only under the SEA profile; every other profile shows the
		// placeholder.
		if (mTFT.mProfileManager.getProfile() == ProfileManager.SEA)
			return StringFormaters.bearingThreeDigits((int) _mBoat.getDeviance());
		else return ("---\u00ba");
	}

	protected String getLatitude (Boat _mBoat, int _fmt){
		// An unrecognised degree format returns an empty string.
		String _retVal = "";
		switch (_fmt) {
			case Constants.FMT_DECIMAL_DEGREES:
				_retVal = StringFormaters.degreesToDecimalDegrees((float) _mBoat.getLatitude());
			    break;
			case Constants.FMT_DECIMAL_MINUTES:
				_retVal = StringFormaters.degreesToDecimalMinutes((float) _mBoat.getLatitude());
			    break;
			case Constants.FMT_DECIMAL_MINUTES_SECONDS:
				_retVal = StringFormaters.degreesToSeconds((float) _mBoat.getLatitude());
			    break;
			default: 
			    break;
		}
		return _retVal;
	}
	

	protected String getLongitude (Boat _mBoat, int _fmt){
		String _retVal = "";
		switch (_fmt) {
		case Constants.FMT_DECIMAL_DEGREES:
			_retVal = StringFormaters.degreesToDecimalDegrees((float) _mBoat.getLongitude());
		    break;
		case Constants.FMT_DECIMAL_MINUTES:
			_retVal = StringFormaters.degreesToDecimalMinutes((float) _mBoat.getLongitude());
		    break;
		case Constants.FMT_DECIMAL_MINUTES_SECONDS:
			_retVal = StringFormaters.degreesToSeconds((float) _mBoat.getLongitude());
		    break;
		default: 
		    break;
		}
		return _retVal;
	}
	
	protected String getStartTime (){
		// A start time of 0 means the track has not started yet, so the current clock time is
		// shown instead.
		if (mTrkMgr.getStartTime() == 0) //si el start time aun no se establecio
			return StringFormaters.longToTime(System.currentTimeMillis());
		else return StringFormaters.longToTime(mTrkMgr.getStartTime());
	}
	
	protected String getTime (){
		// Elapsed seconds are chosen in order: 0 if the track has not started, the manager's total
		// time for the current track, 0 for another track with no points, and otherwise the last
		// point's time minus the start time. For example, a last point 3,600,000 ms after the
		// start gives 3600 s.
		if (mTrkMgr.getStartTime() == 0) //si el start time aun no se establecio
			return StringFormaters.formatHour(0);
		else if (currentTrack) //estamos registrando la pista actual
			return StringFormaters.formatHour((int) mTrkMgr.getTotalTime() / 1000);
			else if (mTrkMgr.getTrackSize() <= 0) //si es una imported track y no tengo puntos asignados
				return StringFormaters.formatHour(0);
				else return StringFormaters.formatHour((int) ((mTrkMgr.getMyTrkPtListElement(mTrkMgr.getTrackSize() - 1).getTime() 
						- mTrkMgr.getStartTime()) / 1000));//ultimo tiempo registrado - el inicial
	}
	
	
	protected KPI getTotalDistance (int _fmt){
		return (formatDistanceVal ((float) mTrkMgr.getTotalDistance(), _fmt));
	}
	protected KPI getEffectiveDistance (int _fmt){
		return (formatDistanceVal ((float) mTrkMgr.getEffectiveDistance(), _fmt));
	}
	
	protected KPI getMaxSpeed(Boat _mBoat, int _fmt){
		return (formatSpeedVal (mTrkMgr.getMaxSpeed(), _fmt));
	}
	protected KPI getAvgSpeed(int _fmt){
		return (formatSpeedVal (mTrkMgr.getAvgSpeed(), _fmt));
	}
	
	protected KPI getEffectiveSpeed(int _fmt){
		return (formatSpeedVal (mTrkMgr.getEffectiveSpeed(), _fmt));
	}
	
	public KPI getPendingDistance (Boat _mBoat, Waypoint _wpt, int _fmt){
		// The distance to the waypoint is truncated to an int before it is formatted.
		int dist2Wpt = (int) _mBoat.getLocation().distanceTo(_wpt.getLocation());
		return formatDistanceVal (dist2Wpt, _fmt);
	}
	
	protected KPI getETA (Boat _mBoat, Waypoint _wpt){
		KPI _retVal = new KPI();
		int dist2Wpt = (int) _mBoat.getLocation().distanceTo(_wpt.getLocation());
		// Time left in seconds is the distance divided by the current VMG, so 600 m at 2 m/s gives
		// 300 s; with no VMG towards the waypoint there is no time.
		if (_mBoat.getVmg() > 0)
			_retVal.value = StringFormaters.formatHour((int) (dist2Wpt / _mBoat.getVmg()));
		else _retVal.value = "--h--'--'' ";
		return _retVal;
	}
	
	protected KPI getAvgSpeedMov(int _fmt){
		return (formatSpeedVal (mTrkMgr.getAvgSpeedMov(), _fmt));
	}

	protected KPI getTotalTimeMov() {
		KPI _retVal = new KPI();
		// The manager's moving time is divided by 1000 before it is formatted as hours, minutes
		// and seconds.
		_retVal.value = StringFormaters.formatHour((int) (mTrkMgr.getTotalTimeMov() / 1000));
		return _retVal;
	}
	
	
	protected KPI getElevationMax (int _fmt){
		KPI _retVal = new KPI(); 
		double mElevation = mTrkMgr.getMaxElevation();
		
		switch (_fmt) {
			case 0:
			case 1:
			case 3:
				// A maximum still equal to the MAX_ELEVATION_METERS constant is treated as "no
				// data" and shown as "---", but with the unit kept.
				if (mElevation == Constants.MAX_ELEVATION_METERS){
					_retVal.value = "---";
					_retVal.unit = "m";
				} else {
					_retVal.value = StringFormaters.formatFloat((float) mTrkMgr.getMaxElevation(), 1);
					_retVal.unit = "m";
				}
			    break;
			case 2:
			case 4:
				if (mElevation == Constants.MAX_ELEVATION_METERS){
					_retVal.value = "---";
					_retVal.unit = "ft";
				} else {
					_retVal.value = StringFormaters.formatFloat((float) (mTrkMgr.getMaxElevation() * Constants.MTS_TO_FEETS), 1);
					_retVal.unit = "ft";
				}
			    break;
			default: 
			    break;
		}
		
		return _retVal;
	}
	

	protected KPI getElevationMin (int _fmt){
		KPI _retVal = new KPI(); 
		double mElevation = mTrkMgr.getMinElevation();
		
		switch (_fmt) {
			case 0:
			case 1:
			case 3:
				
				// As with the maximum, a minimum equal to the MIN_ELEVATION_METERS constant is
				// shown as "---".
				if (mElevation == Constants.MIN_ELEVATION_METERS){
					_retVal.value = "---";
					_retVal.unit = "m";
				} else {
					_retVal.value = StringFormaters.formatFloat((float) mTrkMgr.getMinElevation(), 1);
					_retVal.unit = "m";
				}
				
			    break;
			case 2:
			case 4:
				if (mElevation == Constants.MIN_ELEVATION_METERS){
					_retVal.value = "---";
					_retVal.unit = "ft";
				} else {
					_retVal.value = StringFormaters.formatFloat((float) (mTrkMgr.getMinElevation() * Constants.MTS_TO_FEETS), 1);
					_retVal.unit = "ft";
				}
			    break;
			default: 
			    break;
		}
		
		return _retVal;
	}
	

	/**
	 * Codes 0, 1 and 3 report the ascent in metres, and 2 and 4 report it in feet; any other code
	 * leaves the KPI empty.
	 */
	protected KPI getElevationCumAscent (int _fmt){
		KPI _retVal = new KPI(); 
		
		switch (_fmt) {
			case 0:
			case 1:
			case 3:
					_retVal.value = StringFormaters.formatFloat((float) mTrkMgr.getCumAscent(), 1);
					_retVal.unit = "m";
			    break;
			case 2:
			case 4:
					_retVal.value = StringFormaters.formatFloat((float) (mTrkMgr.getCumAscent() * Constants.MTS_TO_FEETS), 1);
					_retVal.unit = "ft";
			    break;
			default: 
			    break;
		}
		return _retVal;
	}
	
	
	protected KPI getElevationCumDescent (int _fmt){
		KPI _retVal = new KPI(); 
		
		switch (_fmt) {
			case 0:
			case 1:
			case 3:
				_retVal.value = StringFormaters.formatFloat((float) mTrkMgr.getCumDescent(), 1);
				_retVal.unit = "m";
			    break;
			case 2:
			case 4:
				_retVal.value = StringFormaters.formatFloat((float) (mTrkMgr.getCumDescent() * Constants.MTS_TO_FEETS), 1);
				_retVal.unit = "ft";
			    break;
			default: 
			    break;
		}
		return _retVal;
	}
	
	protected KPI getCompass (){
		KPI _retVal = new KPI();
		int bearing;
		_retVal.value  = "---\u00ba";
		
		// The azimuth is read only when a compass object exists and the user has it enabled;
		// otherwise the placeholder is returned.
		if (mTFT.getCompass() != null && mTFT.isCompassActiveForUser()) { 
			bearing = (int) mTFT.getCompass().getAzimuth();
			if (bearing < 0)  bearing = 360 + bearing;
			_retVal.value  = StringFormaters.bearingThreeDigits(bearing);
		}
		
		return _retVal;
	}
	
	
}
