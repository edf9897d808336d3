package com.meldavia.thefasttrack;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.meldavia.maps.MapViewController;
import com.meldavia.util.GPSStatus;
import com.meldavia.util.Log;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable {
	// State variables
	public int appState = 0;

	// GUI Components
	private LinearLayout buttonBar;
	public TheFastTrackView myView;
	public MapView myMapView;
	
	public TextView tvActionBar;
	public ImageView buttonWindStatus;
	private Button buttonPref;			// Preferences button
	
	public ImageView buttonMapConnection;
	public ImageView buttonMapConnectionRefresh;
	private Button buttonCancelMenu;
    private Button buttonZoomPlus;
    private Button buttonZoomMinus;
    
	private RelativeLayout buttonBarCreateWpt;
	private Button buttonWaypointHere;
	private Button buttonAdminWaypoint;
	private Button buttonTrack;
	private ImageView btMas;
    private ImageView btMenos;
    private ImageView btSpeedPlus;
    private ImageView btSpeedMinus;
    
    private TextView tvTTL1;
    private TextView tvTTL2;
    private TextView tvTTL3;
	
    private Button btOkMap;
    private Button btCancelMap;
    
	protected RelativeLayout cronoButtonBar;
	private Button buttonCronoStart;
	private Button buttonCronoSync;
	private Button buttonCronoMinMinus;
	private Button buttonCronoMinPlus;
	
	protected View buttonBarShadow;
	protected Button buttonLeftArrow;
	protected Button buttonRightArrow;
	private Button buttonHelp;
	private Button buttonMap;
	private Button buttonDownloadMap;
	private Button buttonLock;
	private Button buttonKPIInfo;
	private Button buttonKPIInfoOff;
	
    public DialogManager myDialogManager;

	private Context myContext;

	// Facilitadores para pasar, por bundle o por extra de intents, los objetos mas comunes
	protected Boat myBoat = new Boat(1.0, 1.0, 0.0F, 0.0F);
	List<Waypoint> myWpt = new ArrayList<Waypoint>();
	List<Leg> myLegList = new ArrayList<Leg>();
	public TrackManager mTrackMgr=new TrackManager(true);
	RouteManager mRouteMgr=new RouteManager(null);
	LoadedTracksManager mLoadedTracksMgr = new LoadedTracksManager();
	int myTrkPtListIndex = 0;
	
	StartLine myStartLine = null;
	MyChronometer raceChrono = new MyChronometer();
	
    // Shared preferences
    public SharedPreferenceManager mSharedPreferenceManager;
    
    boolean zoomOn = false;
    boolean mapOn = false;
    Location myLoc;
    ProximityAlerts mProxAlert;
   
    // WakeLock reference to handle the release
    private PowerManager.WakeLock wakeLock;
    
    public MapViewController mMapViewController;
    private GPSStatus mGPSStatusSimulation;
    private int discardedPts;
    
	public DestinationManager mDestMgr;
	
	// Buttons definition
	private Button buttonWaypoint;
	private Button buttonTgt;
	private Button buttonRoute;
	private Button buttonAdmin;
	private Button buttonStats;
	private Button buttonWindDir;
	protected Button buttonBarOn;
	private Button buttonBoatLocation;
	public ImageView buttonMapRotation;
	private Button buttonProfile;
	
	// Listeners
	View.OnClickListener buttonWaypointListener;
	View.OnClickListener buttonTgtListener;
	View.OnClickListener buttonRouteListener;
	View.OnClickListener buttonAdminListener;
	View.OnClickListener buttonPrefListener;
	View.OnClickListener buttonWindDirListener;
	View.OnClickListener buttonBarOnListener;
	View.OnClickListener buttonCancelMenuListener;
	View.OnClickListener buttonWaypointHereListener;
	View.OnClickListener buttonAdminWaypointListener;
	View.OnClickListener buttonTrackListener;
	View.OnClickListener buttonProfileListener;
	View.OnClickListener buttonRightArrowListener;
	View.OnClickListener buttonLeftArrowListener;
	View.OnClickListener btOkMapListener;
	View.OnClickListener btCancelMapListener;
	View.OnClickListener buttonCronoStartListener;
	View.OnClickListener buttonCronoSyncListener;
	View.OnClickListener buttonCronoMinPlusListener;
	View.OnClickListener buttonCronoMinMinusListener;
	View.OnClickListener btSpeedPlusListener;
	View.OnClickListener btSpeedMinusListener;
	View.OnClickListener buttonBoatLocationListener;
	View.OnClickListener buttonMapRotationListener;
	View.OnClickListener buttonMapConnectionListener;
	View.OnClickListener buttonZoomPlusListener;
	View.OnClickListener buttonZoomMinusListener;
	View.OnTouchListener mapTouchListener;
	View.OnClickListener buttonHelpListener;
	View.OnClickListener buttonMapListener;
	View.OnClickListener buttonDownloadMapListener;
	View.OnClickListener buttonLockListener;
	View.OnClickListener buttonKPIInfoListener;
	View.OnClickListener buttonKPIInfoOffListener;
	View.OnClickListener btMasListener;
	View.OnClickListener btMenosListener;
	View.OnClickListener buttonImportTrackListener;
	
	// Genera una posicion simulada proyectando el barco desde su ultima posicion
	private void simulationUpdateHandler(){
		long curTime = System.currentTimeMillis();
		
		Location loc = new Location("dummy");
		loc.setSpeed(myBoat.getSpeed());
		loc.setBearing(myBoat.getBearing());
		// Projected distance is speed in m/s times seconds since the last fix, e.g. 3 m/s over
		// 2000 ms gives 6 m along the current bearing. If getLastUpdate is zero or stale, the gap
		// is huge and the projection jumps far away.
		loc.setLatitude(FuncionesNauticas.ProyectaLatidud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), myBoat.getSpeed()*(curTime-myBoat.getLastUpdate())/1000.0F));
		// Longitude uses the same distance and bearing as latitude so both describe one projected
		// point; change both together.
		loc.setLongitude(FuncionesNauticas.ProyectaLongitud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), myBoat.getSpeed()*(curTime-myBoat.getLastUpdate())/1000.0F));
		loc.setAccuracy(2);
		loc.setTime(curTime);
		loc.setAltitude(2.3);

		// The simulated status is marked enabled, initiated, read and OK so the shared location
		// logic treats it exactly like a real fix.
		mGPSStatusSimulation.setEnabled(true);
		mGPSStatusSimulation.setInitiated(true);
		mGPSStatusSimulation.setLastLocation(loc);
		mGPSStatusSimulation.setLastLectureMillis(System.currentTimeMillis());
		// Last good reading is set to the same instant as the last reading, so the simulated feed
		// never looks stale.
		mGPSStatusSimulation.setLastLectureOKMillis(mGPSStatusSimulation.getLastLectureMillis());
		mGPSStatusSimulation.setStatus(GPSStatus.STATUS_OK);

		// Simulation feeds the same path as a real receiver, so any change to
		// businessLogicOnLocationChange also affects simulated runs.
		businessLogicOnLocationChange(mGPSStatusSimulation);
	}

	/**
	 * Copies the latest fix into the boat and then drives route, proximity alarm, state machine
	 * and map centering. Position updates happen even when not localized; everything after the
	 * localized check is skipped in that case.
	 */
	public void businessLogicOnLocationChange(GPSStatus mGPS){
		Location location = mGPS.getLastLocation();
		myBoat.setLocalized(mGPS.isLocalized());
	
		// Last update takes the fix time rather than the clock; the simulation relies on this to
		// measure elapsed time between fixes.
		myBoat.setLastUpdate(location.getTime());
		
		myBoat.setLatitude(location.getLatitude());
    	myBoat.setLongitude(location.getLongitude());
    	myBoat.setBearing(location.getBearing());
   		myBoat.setSpeed(location.getSpeed());	// m/seg
   		myBoat.setAltitude(location.getAltitude());

   		// Move or stop status uses a strict threshold, so a speed exactly equal to MIN_MOV_SPEED
   		// counts as stopped.
   		if (myBoat.getSpeed() > Constants.MIN_MOV_SPEED){
   			mDestMgr.setStatus(DestinationManager.STATUS_MOVE);
   		} else {
   			mDestMgr.setStatus(DestinationManager.STATUS_STOP);
   		}   			
   			
		if (myBoat.isLocalized()){
			// The next waypoint is recalculated before the alarm below so the distance is measured
			// to the current target.
			if (mRouteMgr.isRouteActive()){
				calculateNextWpt();
			}
			
			// A negative current waypoint means none is selected; the alarm is also suppressed
			// while appState is 2.
			if (getCurrentWpt()>=0 && appState != 2){
				// Distance is truncated to whole metres before being passed to the alarm.
				mProxAlert.soundAlarm((int)myBoat.getLocation().distanceTo(myWpt.get(getCurrentWpt()).getLocation()));
			}
			
			// In state 2 the machine gets event 9; in any other state it gets event 2.
			if (appState==2){
				simpleStateMachine(9);
			}else{
				simpleStateMachine(2);
			}
			
			if(mapOn){
				// Auto-centering only happens while the user has not panned the map away.
				if (!isMapMoved()){
					centerBoatOnMap();
				}
			}			
		}
	}
	
	public int getDiscardedPts() {
		return discardedPts;
	}
	

	/**
	 * Position always goes to shared preferences; the full navigation file is written only when
	 * the autosave preference is on.
	 */
	private void autosaveNavigation(){
		// save boat position
		mSharedPreferenceManager.setBoatLatitude(myBoat.getLatitude());
		mSharedPreferenceManager.setBoatLongitude(myBoat.getLongitude());
    	mSharedPreferenceManager.saveValues();

    	if (getPreferenceAutoSave()){
			// save nav data
	    	FileManager myFM = new FileManager(myContext, "TFT_AutoSave.GPX", myView);
			// All four flags are true so waypoints, legs, track points and route waypoints are all
			// written.
			Boolean[] mFlags = new Boolean[]{true, true, true, true};
			myFM.saveFile(myWpt, myLegList, mTrackMgr.getMyTrkPtList(), mRouteMgr.wptList, mFlags, true);
	    }
	}

	/**
	 * Rebuilds a location from the position stored in preferences, stamped with the current time
	 * since no real fix time is kept.
	 */
	private Location lastSessionLocation(){
		Location loc= new Location("dummy");
		loc.setLatitude(mSharedPreferenceManager.getBoatLatitude());
		loc.setLongitude(mSharedPreferenceManager.getBoatLongitude());
		loc.setTime(System.currentTimeMillis());
		return loc;
	}
	
	// _fullLoad fuerza la carga del track aunque las preferencias no lo indiquen
	private void autoloadNavigation(boolean _fullLoad){
		// Restauracion de la posicion
		myBoat.setLatitude(mSharedPreferenceManager.getBoatLatitude());
		myBoat.setLongitude(mSharedPreferenceManager.getBoatLongitude());		
				
		FileManager myFM = new FileManager(myContext, Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME, myView);
		if (myFM.exists()){
			// Carga de WPT y RTE
			List<Integer> wptList = new ArrayList<Integer>();
			// Route waypoints load first; a nonzero count replaces any existing route with one
			// built from the returned indices.
			int numWpt = myFM.loadRteWptFile(this.myWpt, wptList, myBoat, true);
			if (numWpt>0) {
				Toast.makeText(getApplicationContext(), String.valueOf(numWpt) + getResources().getString(R.string.st_num_rte_wpt_found), Toast.LENGTH_LONG).show();
				mRouteMgr.deleteRoute();
				createRouteManager(wptList);	// carga el route manager		
			}
			
			// Plain waypoints are appended to the same list after the route waypoints.
			numWpt = myFM.loadWptFile(this.myWpt, myBoat, true);
			if (numWpt>0) Toast.makeText(getApplicationContext(), String.valueOf(numWpt) + getResources().getString(R.string.st_num_wpt_found), Toast.LENGTH_LONG).show();		
			
			// Rehubica los elementos graficos
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			myView.updateWptItimizedOverlay(myWpt);			
			
			// Carga los tracks de acuerdo con las preferencias, o si se indica explicitamente
			if (getPreferenceInitValuesTrack() || _fullLoad){
				// Si el fichero es mayor de 500000 bytes se muestra un dialogo en lugar de cargarlo
				if (myFM.length()>500000){
					myDialogManager.showDialog(700);							
				} else {
					performTrackLoad(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME, true);
				}
			}
		}
	}	

	public void performCustomMapLoad(String _cmFileName){
		// The map is switched first, then the cartography value is set to 6 before trying the
		// custom map.
		mMapViewController.startOSM(false, -1);
		mSharedPreferenceManager.mapCartography = 6;
		int retVal = mMapViewController.startCustomMap(_cmFileName);
		switch(retVal){
		case 0: 
			// The file name is remembered only on success, so a failed load does not become the
			// last custom map.
			mSharedPreferenceManager.lastCustomMap=_cmFileName;
			break;
		case 2:
			myDialogManager.showDialog(505);
			break;
		case 3:
			myDialogManager.showDialog(504);
			break;
		default:
			Toast.makeText(this, "Error Reading Custom Map", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A previous-session track replaces the main track; any other file goes into a separate
	 * manager in the loaded-tracks list.
	 */
	public void performTrackLoad(String _trkFileName, boolean _prevSessionTrack){
		if (_prevSessionTrack){
			mTrackMgr.loadTrackFile(_trkFileName);
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			myView.updateWptItimizedOverlay(myWpt);
			// The index is moved to the end of the loaded track so only points added later are
			// treated as new.
			myTrkPtListIndex = mTrackMgr.getTrackSize();
		} else {
			TrackManager mTM = new TrackManager(false);
			mTM.loadTrackFile(_trkFileName);
			// Empty tracks are rejected with a message and never added to the list.
			if (mTM.getMyTrkPtList().size()>0){
				mLoadedTracksMgr.addTrackManager(mTM);
				int lSize = mLoadedTracksMgr.size();
				// The newly added manager is the last entry, hence index size minus one.
				myView.addTrackStartOverLay(mLoadedTracksMgr, lSize-1, this);
				myDialogManager.showTrackStats(false, mLoadedTracksMgr.size()-1);
				// The map is moved to the first track point only on window 1; it uses the
				// controller for view type 3 and the map controller otherwise.
				if(getWindowIndex()==1){
					if(mMapViewController.getCurrentMapViewType()==3){
						mMapViewController.animateTo(mTM.getMyTrkPtList().get(0).getAsWaypoint().getLocation(), 0, 0);
					} else {
						myView.mc.animateTo(mTM.getMyTrkPtList().get(0).getAsWaypoint().getGeoPoint());							
					}
					// Marked as moved so the next fix does not re-center on the boat and undo the
					// jump.
					setMapMoved(true);
				}
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.to_no_trackpoints), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Holds a partial wake lock so the CPU keeps running with the screen off. Repeated calls reuse
	 * the same lock and acquire it only when not held. Runtime errors are logged and swallowed, so
	 * the final log line also appears on failure.
	 */
	private void acquireWakeLock()
    {
		Log.d("TFT", "TFT Activity. acquireWakeLock");
        try
        {
            final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (pm == null)
            {
                Log.e("TFT", "powerManager is null.");
                return;
            }
            if (wakeLock == null)
            {
            	
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "TFT");
                if (wakeLock == null)
                {
                    Log.e("TFT", "wakeLock is null.");
                    return;
                }
            }
           if (!wakeLock.isHeld()){
                wakeLock.acquire();
                if (!wakeLock.isHeld())
                {
                	Log.e("TFT", "Unable to hold wakeLock.");
                }
           }
        }
        catch (RuntimeException e)
        {
            Log.e("TFT", "Caught unexpected exception", e);
        }
		Log.d("TFT", "TFT Activity. acquireWakeLock Adquired");        
    }
    
    
    /**
     * The reference is cleared after release so the next acquire creates a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

	/**
	 * Every listener must be assigned before this runs; a null listener leaves that button doing
	 * nothing.
	 */
	public void setLayoutElements(){
		//Vinculo el layout
		buttonBar = (LinearLayout) findViewById(R.id.buttonBarBig);
		buttonBarCreateWpt = (RelativeLayout)findViewById(R.id.buttonBarCreateWpt);
		cronoButtonBar = (RelativeLayout)findViewById(R.id.buttonBarCrono);
	
		buttonWaypoint = (Button) findViewById(R.id.buttonWaypoint);
		buttonWaypoint.setOnClickListener(buttonWaypointListener);
	
		buttonTgt = (Button) findViewById(R.id.buttonTgt);
		buttonTgt.setOnClickListener(buttonTgtListener);
	
		buttonRoute = (Button) findViewById(R.id.buttonRoute);
		buttonRoute.setOnClickListener(buttonRouteListener);
	
		btOkMap = (Button) findViewById(R.id.btOkMap);
		btOkMap.setOnClickListener(btOkMapListener);

		btCancelMap = (Button) findViewById(R.id.btCancelMap);
		btCancelMap.setOnClickListener(btCancelMapListener);
	
		buttonAdmin = (Button) findViewById(R.id.buttonAdmin);
		buttonAdmin.setOnClickListener(buttonAdminListener);
	
		buttonPref = (Button) findViewById(R.id.buttonPref);
		buttonPref.setOnClickListener(buttonPrefListener);
	
		buttonWindDir = (Button) findViewById(R.id.buttonWindDir);
		buttonWindDir.setOnClickListener(buttonWindDirListener);
	
		buttonBarOn = (Button) findViewById(R.id.buttonBarOn);
		buttonBarOn.setOnClickListener(buttonBarOnListener);

		buttonLeftArrow = (Button) findViewById(R.id.btLeftArrow);
		buttonLeftArrow.setOnClickListener(buttonLeftArrowListener);

		buttonRightArrow = (Button) findViewById(R.id.btRightArrow);
		buttonRightArrow.setOnClickListener(buttonRightArrowListener);
	
		buttonCronoStart = (Button) findViewById(R.id.buttonCronoStart);
		buttonCronoStart.setOnClickListener(buttonCronoStartListener);
	
		buttonCronoSync = (Button) findViewById(R.id.buttonCronoSync);
		buttonCronoSync.setOnClickListener(buttonCronoSyncListener);

		buttonCronoMinMinus = (Button) findViewById(R.id.buttonCronoMinMinus);
		buttonCronoMinMinus.setOnClickListener(buttonCronoMinMinusListener);
	
		buttonCronoMinPlus = (Button) findViewById(R.id.buttonCronoMinPlus);
		buttonCronoMinPlus.setOnClickListener(buttonCronoMinPlusListener);

		// This field is bound to the import track button and uses the import listener, not a stats
		// listener.
		buttonStats = (Button) findViewById(R.id.buttonImportTrack);
		buttonStats.setOnClickListener(buttonImportTrackListener);
		
	
		buttonCancelMenu = (Button) findViewById(R.id.buttonCancelMenu);
		buttonCancelMenu.setOnClickListener(buttonCancelMenuListener);
	
		buttonWaypointHere = (Button) findViewById(R.id.buttonWaypointHere);
		buttonWaypointHere.setOnClickListener(buttonWaypointHereListener);
	
		buttonAdminWaypoint = (Button) findViewById(R.id.buttonAdminWaypoint);
		buttonAdminWaypoint.setOnClickListener(buttonAdminWaypointListener);
	
		buttonTrack = (Button) findViewById(R.id.buttonTrack);
		buttonTrack.setOnClickListener(buttonTrackListener);
	
		btMas = (ImageView) findViewById(R.id.btMas);
		btMas.setOnClickListener(btMasListener);
	
		btMenos = (ImageView) findViewById(R.id.btMenos);
		btMenos.setOnClickListener(btMenosListener);

		btSpeedPlus = (ImageView) findViewById(R.id.btSpeedPlus);
		btSpeedPlus.setOnClickListener(btSpeedPlusListener);

		btSpeedMinus = (ImageView) findViewById(R.id.btSpeedMinus);
		btSpeedMinus.setOnClickListener(btSpeedMinusListener);
		
		buttonBoatLocation = (Button) findViewById(R.id.buttonBoatLocation); 
		buttonBoatLocation.setOnClickListener(buttonBoatLocationListener);

		buttonMapRotation = (ImageView) findViewById(R.id.buttonMapRotation); 
		buttonMapRotation.setOnClickListener(buttonMapRotationListener);

		buttonMapConnection = (ImageView) findViewById(R.id.buttonMapConnection); 
		buttonMapConnection.setOnClickListener(buttonMapConnectionListener);

		// This view gets no click listener here.
		buttonMapConnectionRefresh = (ImageView) findViewById(R.id.buttonMapConnectionRefresh);

		buttonZoomPlus = (Button) findViewById(R.id.zoomPlus);
		buttonZoomPlus.setOnClickListener(buttonZoomPlusListener);
		buttonZoomMinus = (Button) findViewById(R.id.zoomMinus);
		buttonZoomMinus.setOnClickListener(buttonZoomMinusListener);
	
		myView = (TheFastTrackView) findViewById(R.id.viewMain);
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setOnTouchListener(mapTouchListener);
		// The map view must be found before it is handed to the main view.
		myView.setMyMapView(myMapView, myContext, this);
		
		tvTTL1 = (TextView) findViewById(R.id.tvTTL1);	
		tvTTL2 = (TextView) findViewById(R.id.tvTTL2);
		tvTTL3 = (TextView) findViewById(R.id.tvTTL3);	

		buttonHelp = (Button) findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(buttonHelpListener);
		
		buttonMap = (Button) findViewById(R.id.mapLayers);
		buttonMap.setOnClickListener(buttonMapListener);

		buttonDownloadMap = (Button) findViewById(R.id.downloadMap);
		buttonDownloadMap.setOnClickListener(buttonDownloadMapListener);
		
		buttonLock = (Button) findViewById(R.id.bt_screen_lock);
		buttonLock.setOnClickListener(buttonLockListener);

		buttonWindStatus = (ImageView) findViewById(R.id.windStatus);
		
		buttonKPIInfo = (Button) findViewById(R.id.buttonKPIInfo);
		buttonKPIInfo.setOnClickListener(buttonKPIInfoListener);

		buttonKPIInfoOff = (Button) findViewById(R.id.buttonKPIInfoOff);
		buttonKPIInfoOff.setOnClickListener(buttonKPIInfoOffListener);
		
		buttonProfile = (Button) findViewById(R.id.buttonProfile);
		buttonProfile.setOnClickListener(buttonProfileListener);
		
		buttonBarShadow = findViewById(R.id.buttonBarShadow);
		// The shadow starts hidden whatever the layout declares.
		buttonBarShadow.setVisibility(View.GONE);
		
		tvActionBar = (TextView) findViewById(R.id.tvMainBarPH);
		
	}
		
}
