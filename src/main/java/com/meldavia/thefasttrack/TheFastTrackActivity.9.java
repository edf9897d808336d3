package com.meldavia.thefasttrack;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.maps.MapActivity;
import com.meldavia.maps.MapViewController;
import com.meldavia.maps.RotationManager;

public class TheFastTrackActivity extends MapActivity implements Runnable{
	private LinearLayout buttonBar;
    
    protected Boat myBoat=new Boat(1,1,0,(float) 0);
    int windowIndex=0;
    boolean mapOn=false;

    
    SharedPreferences preferences;
    
    public MapViewController mMapViewController;
    public DialogManager myDialogManager;
    public RotationManager mRotationManager;
    public TheFastTrackView myView;
    
	public ImageView buttonMapRotation;

    public void showButtonBar(){
    	displayView(buttonBar);
    	
    }
    public void hideButtonBar(){
    	// 0x00000008 is View.GONE, so the bar also gives up its layout space.
    	buttonBar.setVisibility(0x00000008);
    	
    }
    
    int getWindowIndex(){
    	return this.windowIndex;
    }
    void setWindowIndex(int _index){
    	this.windowIndex=_index;
    }
    
    /**
     * Only map view types 0 and 3 move to the boat; other types ignore the call.
     */
    public void centerBoatOnMap(){
    	switch(this.mMapViewController.getCurrentMapViewType()){
	    	case 0:
	    		myView.animateToBoat();

	    		break;
	    	case 3:
	    		this.mMapViewController.animateTo(myBoat.getLocation(),myBoat.getBearing(),myBoat.getSpeed());
	    		break;
	    	default:
	    		break;

    	}
    }
    public void orientateMap(){
    	switch(this.mMapViewController.getCurrentMapViewType()){
	    	case 3:
	    		// North orientation is applied only in map view type 3, with window index 1 and
	    		// rotation status 2.
	    		if (getWindowIndex()==1&&this.mRotationManager.getRotationStatus()==2)mMapViewController.orientateNorth();
	    		break;
	    	default:
	    		break;

    	}
    }
    /**
     * Status 0 hides the button but keeps its space (INVISIBLE). The other statuses swap the icon
     * and make it visible only while mapOn is true; they never hide it.
     */
    public void changeButtonMapRotation(){

		switch(this.mRotationManager.getRotationStatus()){
		case 0:

			buttonMapRotation.setVisibility(0x00000004);
			break;
		case 1:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_rotation));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(0x00000000);
			}
			break;
		case 2:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_fixed));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(0x00000000);
			}
			break;
		case 3:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_rotation));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(0x00000000);
			}

			break;
		default:
			break;
		}
    }

    /**
     * The animation plays once for 500 ms after a 100 ms delay.
     */
    public void startAnimation(View target, float _fromX, float _toX,  float fromY, float _toY){
        TranslateAnimation anim = new TranslateAnimation( _fromX, _toX, fromY, _toY );
        anim.setDuration(500);
        anim.setStartOffset(100);
        anim.setRepeatCount(0);
        target.startAnimation(anim);
    }


    /**
     * Distance is 4 times the elapsed milliseconds over 1000, in long arithmetic. For example,
     * 1500 ms gives 6000/1000 = 6. The remainder is dropped, so calls less than 250 ms apart
     * advance by 0.
     */
    void debugUpdateBoat(){
    	long curTime = System.currentTimeMillis();
    	myBoat.setBearing(FuncionesNauticas.AjustaRumbo(this.myBoat.getBearing()+5));
        myBoat.setSpeed((float)4);
        myBoat.setLatitude(FuncionesNauticas.ProyectaLatidud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), 4*(curTime-myBoat.getLastUpdate())/1000));
        myBoat.setLongitude(FuncionesNauticas.ProyectaLongitud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), 4*(curTime-myBoat.getLastUpdate())/1000));
        // lastUpdate is set only after both projections, so the next elapsed time is measured from
        // this update.
        myBoat.setLastUpdate(curTime);
        


    }
    
    /**
     * Each call advances a stored counter and shows the goodbye dialog only on calls whose index
     * in evalPlan holds 1 (the 3rd, 8th and 14th); any other call finishes the activity.
     */
    public void marketEvaluation(){
    	int []evalPlan={0,0,1,0,0,0,0,1,0,0,0,0,0,1};
    	boolean showMessage=false;
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showMessageAgain = mPrefs.getBoolean("showMessageAgain", true);

        int numOfEvents = mPrefs.getInt("numOfEvents", 0);
        
        // The bounds check keeps evalPlan from being indexed once the counter reaches its length.
        if (showMessageAgain==true&&numOfEvents<evalPlan.length){
    	if(evalPlan[numOfEvents]==1){
    		showMessage=true;
    	}
        }
    	SharedPreferences.Editor prefsEditor = mPrefs.edit();
    	// The counter stops at evalPlan.length (14). The next call after that writes
    	// showMessageAgain=false, so the dialog never shows again.
    	if (numOfEvents>evalPlan.length-1){
    		//Stop showing message forever
			prefsEditor.putBoolean("showMessageAgain", false);
			prefsEditor.commit();
    	}
    	else{
    		//not showMessage yet - update counter
    		prefsEditor.putInt("numOfEvents", numOfEvents+1);
			prefsEditor.commit();

    	}
    	if (showMessage==true){
    			myDialogManager.showGoodBye();
    	}
    	else{
    		finish();
    	}
    }
    
    /**
     * This works like marketEvaluation, but on its own keys. The hello dialog shows on the 5th,
     * 10th, 20th and 30th calls, and the activity is never finished here.
     */
    public void donateRequest(){
    	int []evalPlan={0,0,0,0,1,0,0,0,0,1,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,1};
    	boolean showMessage=false;
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showMessageAgain = mPrefs.getBoolean("showHello", true);

        int numOfEvents = mPrefs.getInt("numOfEventsHello", 0);
        if (showMessageAgain==true&&numOfEvents<evalPlan.length){
    	if(evalPlan[numOfEvents]==1){
    		showMessage=true;
    	}
        }
    	SharedPreferences.Editor prefsEditor = mPrefs.edit();
    	// Once numOfEventsHello reaches 30, it stays there and showHello is set to false.
    	if (numOfEvents>evalPlan.length-1){
    		prefsEditor.putBoolean("showHello", false);
			prefsEditor.commit();
    	}
    	else{
    		prefsEditor.putInt("numOfEventsHello", numOfEvents+1);
			prefsEditor.commit();


    	}
    	if (showMessage==true){
    			myDialogManager.showHello();
    	}
    }
    
    
    /**
     * Int preferences are stored as strings. An unparsable value falls back to the default, and
     * the result is clamped to [_min, _max]. The clamped value is written back, so a stored "0"
     * with _min 1 becomes "1" from then on.
     */
    public int getIntPreference(String _prefName, Integer _defaultVal,int _min, int _max){
    	int retVal;
		try{
    		retVal=Integer.valueOf(this.preferences.getString(_prefName, _defaultVal.toString()));
		}
		catch(NumberFormatException e){
			retVal=_defaultVal;
		}
		if (retVal<_min)retVal=_min;
		if (retVal>_max)retVal=_max;
		preferences.edit().putString(_prefName, Integer.toString(retVal)).commit();
		return retVal;
    }
    public Boolean getPreferenceShowTrack(){
    	return this.preferences.getBoolean("showTrack", true);
    }
    public Boolean getPreferenceKeepOn(){
    	return this.preferences.getBoolean("keepOn", false);
    }
    
	public Boolean getPreferenceSimulationOn() {
    	return this.preferences.getBoolean("simulationOn", false);
	}
    
	public Boolean getPreferenceAutoInterval() {
		return this.preferences.getBoolean("autoInterval", true);
	}
	/**
	 * In auto mode the interval follows speed. For example, speed 2 gives 4, speed 5 gives 3,
	 * speed 20 gives 2, and 30 or more gives 1. Otherwise the user value is clamped to
	 * 1..MAX_TRK_INTERVAL, with default 5.
	 */
	public Integer getPreferenceTrackInterval(){
    	int retVal;
    	if (this.getPreferenceAutoInterval()){
    		if (myBoat.getSpeed()<3){
        		retVal=4;
        	}
        	else if (myBoat.getSpeed()<10){
        		retVal=3;
        	}
        	else if (myBoat.getSpeed()<30){
        		retVal=2;
        	}
        	else {
        		retVal=1;
        	}
    	}
    	else{
    		retVal=this.getIntPreference("trackInterval",5,1,Constants.MAX_TRK_INTERVAL);
    	}
    	return retVal;
    }
    public Integer getPreferenceDegreeType(){
    	return Integer.valueOf(this.preferences.getString("degreeType", "0"));
    }
	public Boolean getPreferenceNotificationsOn() {
		return this.preferences.getBoolean("notificationsOn", false);
	}
	public Boolean getPreferenceTTSOn(){
		return this.preferences.getBoolean("ttsOn", false);
	}
	public Integer getPreferenceTTSInterval(){
		return this.getIntPreference("ttsInterval",3,1,1440);
	}
	public Integer getPreferenceUnitsType() {
		return Integer.valueOf(this.preferences.getString("unitsType", "0"));
	}

    public Boolean getPreferenceAutoSave() {
    	return this.preferences.getBoolean("trackAutoSave", true);
	}
	public Integer getPreferenceTrackAutoSaveInterval(){
		return this.getIntPreference("trackAutoSaveInterval",5,1,180);
	}
	public Integer getPreferenceUpWindAngle(){
		return this.getIntPreference("upWindAngle",45,30,80);
	}
	public Integer getPreferenceDownWindAngle(){
		return this.getIntPreference("downWindAngle",45,15,80);
	}

	public Boolean getPreferenceShowLayLines() {
		return this.preferences.getBoolean("showLayLines", false);
	}
	public Integer getPreferenceLayLinesLength(){
		return this.getIntPreference("layLinesLength",45,1,1000);
	}
	public Integer getPreferenceWptDist() {
		return this.getIntPreference("wptDistance",15,1,100000);
	}
	/**
	 * If parsing fails, the value stays at 1. A value beyond ±90 is also reset to 1.
	 */
	public Float getPreferenceSimulationLat(){
		float retVal=1;
		try{
			retVal = Float.valueOf(this.preferences.getString("simulationLat", "1.0000")); 
		}catch (NumberFormatException e){}
		if (Math.abs(retVal)>90){
			retVal=1;
			this.preferences.edit().putFloat("simulationLat",retVal);
		}

		return retVal;
	}
	/**
	 * If parsing fails, the value stays at 1. A value beyond ±180 is also reset to 1.
	 */
	public Float getPreferenceSimulationLon(){
		float retVal=1;
		try {
			retVal = Float.valueOf(this.preferences.getString("simulationLon", "1.0000"));
		}catch (NumberFormatException e){}
		if (Math.abs(retVal)>180){
			retVal=1;
			this.preferences.edit().putFloat("simulationLon",retVal);
		}

		return retVal;
	}
	public Boolean getPreferenceStartRouteAfterTTL() {
		return this.preferences.getBoolean("routeStartAfterTTL", true);
	}
	public Boolean getPreferenceProximityAlertsStatus(){
		return this.preferences.getBoolean("proximityAlerts", true);
	}
	public Integer getPreferenceProximityAlertsDistance(){
		return this.getIntPreference("proximityAlertsDistance",50, 1, 100000);
	}

	public Boolean getPreferenceGenerateLegs() {
		return this.preferences.getBoolean("generateLegs", true);
	}
	public Integer getPreferenceTilesSize() {
		return this.getIntPreference("tilesSize",100, 5, 10000);
	}
	
	public Integer getPreferenceSmoothSeconds() {
		return this.getIntPreference("smoothSeconds",5, 1, 100);
	}
	public Integer getPreferenceSmoothVMGSeconds() {
		return this.getIntPreference("smoothSeconds",10, 1, 100);
	}

	public Boolean getPreferenceRecoverBkp() {
		return this.preferences.getBoolean("recoverBkp", true);
	}
	
	public Boolean getPreferenceInitValues() {
		return this.preferences.getBoolean("initValues", true);
	}
	public Boolean getPreferenceInitValuesTrack() {
		return this.preferences.getBoolean("initValuesTrack", false);
	}
	public Boolean getPreferenceInitValuesSimMode() {
		return this.preferences.getBoolean("initValuesSimMode", false);
	}
	public Integer getPreferenceAltitudeUnitsType() {
		return Integer.valueOf(this.preferences.getString("altitudeUnitsType", "0"));
	}

	public Boolean getPreferenceShowElevationMetrics() {
		return this.preferences.getBoolean("showElevationMetrics", false);
	}
	public Integer getPreferenceWeatherMapType() {
		return Integer.valueOf(this.preferences.getString("weatherType", "0"));
	}
	public Boolean getPreferenceMapOrientation(){
		return this.preferences.getBoolean("mapOrientation", false);
	}
	public Integer getPreferenceMapPositionIcon(){

		Integer retVal= Integer.valueOf(this.preferences.getString("pointerType", "0"));
		if (retVal==null)return 0;
		else return retVal.intValue();
	}

	public Integer getPreferenceMapPositionIconSize(){

		Integer retVal= Integer.valueOf(this.preferences.getString("pointerSize", "1"));
		if (retVal==null)return 1;
		else return retVal.intValue();
	}
	/**
	 * _screen 1 selects map icons and _screen 2 selects location icons. Any other screen, or an
	 * unknown pointer type, returns 0.
	 */
	public int getDrawableMapPositionIcon(int _screen){
		int _retVal=0;
		if (_screen==1){

			switch(this.getPreferenceMapPositionIcon()){
			case 0:
				_retVal=R.drawable.icon_map_boat;
				break;
			case 1:
				_retVal=R.drawable.icon_map_blue;
				break;
			case 2:
				_retVal=R.drawable.icon_map_red;
				break;
			default:
				break;
			}
		}
		if (_screen==2){
			switch(this.getPreferenceMapPositionIcon()){
			case 0:
				_retVal=R.drawable.icon_lct_boat;
				break;
			case 1:
				_retVal=R.drawable.icon_lct_pointer;
				break;
			case 2:
				_retVal=R.drawable.icon_lct_pointer;
				break;
			default:
				break;
			}
		}

		return _retVal;
	}
}
