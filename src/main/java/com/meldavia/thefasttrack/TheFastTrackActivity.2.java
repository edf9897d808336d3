package com.meldavia.thefasttrack;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.meldavia.linechart.LineChartAlert;
import com.meldavia.maps.MapViewController;
import com.meldavia.maps.RotationManager;
import com.meldavia.maps.VibrateAfterPeriod;
import com.meldavia.notifications.TheFastTrackNotifications;
import com.meldavia.thefasttrack.tutorial.Tutorial;
import com.meldavia.util.Compass;
import com.meldavia.util.GPSStatus;
import com.meldavia.util.Log;
import com.meldavia.util.MyLocationListener;
import com.meldavia.util.StringFormaters;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements  Runnable 
{
	private TheFastTrackCalculations myCalcs		= new TheFastTrackCalculations();
	
	private MyLocationListener	geoUpdateHandler 	= new MyLocationListener(this);
		
	public TheFastTrackView myView;
	protected Boat myBoat				= new Boat(1, 1, 0, 0);
	List<Waypoint> myWpt				= new ArrayList<Waypoint>(); // contains ALL the waypoints for ALL the legs
	List<Leg> myLegList					= new ArrayList<Leg>();		// contains ALL the legs
	public TrackManager mTrackMgr 	 = new TrackManager(true);
	RouteManager mRouteMgr				= new RouteManager(null);
	int myTrkPtListIndex				= 0;
	StartLine myStartLine			    = null;
	
	long lastTrkUpdate					= 0L;
	long lastTrkAutoSave				= 0L;
	long lastTrkMetricsUpdate			= 0L;
	
	MyChronometer raceChrono 			= new MyChronometer();
	
	private LinearLayout buttonBar;
	private RelativeLayout buttonBarCreateWpt;
	protected RelativeLayout cronoButtonBar;
	private Button  buttonCronoStart;
	private Button  buttonCronoSync;
		
	public float lastKnownX;
	public float lastKnownY;
	private TextView tvTTL1, tvTTL2, tvTTL3;
	
	private Context myContext;

	String selWptName = "";
	String selWptDefaultName = "";
	boolean zoomOn		= false;
	boolean mapOn 		= false;
	boolean prevMapOn 	= mapOn;	// Save map previous status when 'create waypoint on map' button is jit'd
	boolean chronoRunning = false;
	boolean simulationOn  = false;
	
	public DialogManager myDialogManager;
	public DownloadMapManager myDownloadMapManager;
	
	int [] dialogWptNumber= { 0, 1 };
	int [] KPISelected={13,0,3,14,22};
	int [] mapKPISelected={13,2,15,14,9,10};
	int [] lctKPISelected={15,1,12,13};
	int mapKPIFontSize = 24;
	
	public ProfileManager mProfileManager;
	protected KPIManager myKPIMgr;

	protected MapKPIManager mapKPIManager;
	public RotationManager mRotationManager;
	
	boolean nightMode 	= false;

	public TheFastTrackGlobalState mGS;
	
	Location myLoc		= null;
	MyLocationOverlay myLocationOverlay = null;
	MovingWptOverlay myMovingWptOverlay	= null;
	
	double newBearing	=0, newDistance=0, newLatitude=0, newLongitude=0;
	float prevSimulationLat=0, prevSimulationLon=0;
	int prevPositionIcon = 0;
	ProximityAlerts mProxAlert	 			= null;
	public MapViewController mMapViewController	 = null;
	public MapView myMapView;
	private TheFastTrackNotifications myNotifications;
	
	int screenWidth		= 0;
	int screenHeight	= 0;	
	
	public long clickStart				= System.currentTimeMillis();
	public VibrateAfterPeriod mVAP					= null;
	private boolean userStartCompass		= false;
	private GPSStatus mGPSStatusSimulation	= new GPSStatus();
	public DisplayManager mDisplayManager	= new DisplayManager(this);
	private int discardedPts=0;
	public static int STOPPED=0;
	public static int RUNNING=1;
	public DestinationManager mDestMgr = new DestinationManager();
	private boolean loadingTrack		  	= false;
	long lastTimeBackPressed				= 0L;
	long lastTimeLockPressed				= 0L;
	private Compass mCompass;
	private int lctViewType					= -1;
	private int lctViewTypeDestination		= -1;

	static public long notificationCycle=180000L;   
	
	// Periodic update of navigation data and display
	Handler handler = new Handler() {
    
		// Runs one refresh cycle. In simulation mode the simulated GPS status is advanced first
		// and used; otherwise the listener's status is used. Nothing happens until that status
		// reports it is initiated.
		public void handleMessage(Message msg) {
    		GPSStatus mGPS;

    		if(simulationOn) {
    			simulationUpdateHandler();
    			mGPS=mGPSStatusSimulation;
    		} else {
    			mGPS=geoUpdateHandler.getGPSStatus();
    		}
    		
    		if(!mGPS.isInitiated()) return;
    		
            // A fix older than MAX_GPS_CHANGE_MILLIS marks the boat as not localized. Later in
            // this cycle that zeroes the speed (unless simulation is on) and skips the track
            // update.
            if(System.currentTimeMillis() - mGPS.getLastLectureOKMillis() >Constants.MAX_GPS_CHANGE_MILLIS){
            	myBoat.setLocalized(false);
            }
            
            // Update KPI Metrics
    		if ((lastTrkMetricsUpdate + Constants.UPDATE_KPI_PERIOD_MILLIS < System.currentTimeMillis())&& !isLoadingTrack()){
    			lastTrkMetricsUpdate = System.currentTimeMillis();
    			mTrackMgr.updateMetricsCurrentTrack(myBoat, mGPS);
    			mDisplayManager.updateSatelliteStatus(mGPS);
    		}
    		
            // Manage Track Update according to GIU refresh period
    		if (getPreferenceShowTrack() && lastTrkUpdate + (getPreferenceTrackInterval()*1000) < System.currentTimeMillis() && myBoat.isLocalized()){
    			float mVmg=0f;
    			// 180 is the fallback deviance, used when there is no current waypoint, when there
    			// are no legs, or when the calculation throws.
    			float mDev=180;
    			lastTrkUpdate = System.currentTimeMillis();
    			// getCurrentWpt() below 0 means no active waypoint. The try block is then skipped,
    			// and VMG 0 and deviance 180 are stored.
    			if (getCurrentWpt() >=0)
    			try {
    				mVmg=myCalcs.getCurrentVMG(myBoat, mTrackMgr, myWpt.get(getCurrentWpt()), getPreferenceTrackAutoSaveInterval());
    				mDev=180;
    				// Deviance is measured against the last leg in myLegList, and only when at
    				// least one leg exists.
    				if(myLegList.size()>0){
        				mDev=myCalcs.calculateDeviance(myLegList.get(myLegList.size()-1),myWpt.get(getCurrentWpt()), myBoat);
        			}
    			} catch (Exception e) {
    				Log.d("TFT","Activity. Error Calculating VMG " + e.getMessage());
    				mVmg=0f;
    				mDev=180;
    			}
    			myBoat.setVmg(mVmg);
				myBoat.setDeviance(mDev);
    			if(!mTrackMgr.isInitialzed()){
    				mTrackMgr.initialize();
    			}
    		}
    		
    		// chrono management
    		if (raceChrono.getCurrentStatus()==STOPPED ){ 
	    		 if (chronoRunning){
	    			 chronoRunning = !chronoRunning;
	    			 buttonCronoStart.setText("Start");
	    			 buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_start_chrono), null, null, null);
	    			 buttonCronoSync.setText("Reset");
	    			 buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_reset_chrono), null, null, null);
	    			 // Resetting the notification time delays the first periodic navigation
	    			 // announcement by a full notificationCycle after the chrono stops.
	    			 myNotifications.setLastNotificationTime(System.currentTimeMillis());
	    			 
	    			 // The route is started only when the preference asks for it and the route
	    			 // manager holds at least one entry. Otherwise the state machine is advanced
	    			 // with event 7.
	    			 if (TheFastTrackActivity.this.getPreferenceStartRouteAfterTTL() && (mRouteMgr.size()>0)){
	    				 startRoute();
	    			 } else {
	    				 simpleStateMachine(7);
	    			 }
	    		 }
	    		 // periodic navigation info notification
	    		 
	    		 if (getPreferenceTTSOn() && (System.currentTimeMillis() - myNotifications.getLastNotificationTime() > notificationCycle)){
	    			 myNotifications.handleNavigationInfo(myView.queryStackLeg(2), myView.queryStackLeg(1), getCurrentWpt()>=0?myWpt.get(getCurrentWpt()):null, 
	    				 											myBoat, getPreferenceUnitsType(), TheFastTrackActivity.this );
	    		 }
    		} else { // Race Stage is RUNNING
    			if (getPreferenceNotificationsOn()){
    				myNotifications.handleChronoNotification(raceChrono.getLeftMillis(), TheFastTrackActivity.this.getPreferenceTTSOn());
    			}
    		}
    		
    		// This sets chronoRunning once the chrono is seen RUNNING, so that the stop transition
    		// above can fire later.
    		if(raceChrono.getCurrentStatus() ==RUNNING && !chronoRunning ){
    			chronoRunning = !chronoRunning;
    		}
    		
    		// Start Line information
    		if (myStartLine!=null && mapOn) {
    			tvTTL1.setTextColor(Color.BLACK);
    			// Units type 1 shows the distance in whole metres. Any other value shows nautical
    			// miles, as metres divided by 1852 with 3 decimals; for example, 926 m shows as
    			// 0.500 NM.
    			if (TheFastTrackActivity.this.getPreferenceUnitsType()==1){
    				tvTTL1.setText(TheFastTrackActivity.this.getResources().getString(R.string.st_distance_to_line) + " "
    						+ String.valueOf((int)myStartLine.getLastBoatDistance())+" m");
    			} else {
    				tvTTL1.setText(TheFastTrackActivity.this.getResources().getString(R.string.st_distance_to_line) + " "
    						+ StringFormaters.formatFloat(myStartLine.getLastBoatDistance()/1852.0f, 3)+" NM");
    			}
    			tvTTL1.setVisibility(View.VISIBLE);
    			
    			if (raceChrono.getCurrentStatus()==RUNNING) {
    				tvTTL2.setTextColor(Color.BLACK);
    				tvTTL2.setText("Chrono: "+myView.formatMillis(raceChrono.getLeftMillis()));
    				tvTTL2.setVisibility(View.VISIBLE);
    			}							
    			
    			int secsDif =myView.calculateDifToLine();
    			String strTimeToLine = TheFastTrackActivity.this.getResources().getString(R.string.st_time_to_line) + " "
    									+ String.valueOf(myView.formatMillis((long) myStartLine.getTimeToLine()*1000)); 
    			// Values of -999 or below leave out the difference and show the text in black. A
    			// negative difference is shown in red and a non-negative one in green.
    			if (secsDif>-999){
    				strTimeToLine = strTimeToLine + " (" +String.valueOf(secsDif)+")";
    				if (secsDif <0){
    					tvTTL3.setTextColor(Color.rgb(180, 0, 0));
    				} else {
    					tvTTL3.setTextColor(Color.rgb(0, 116, 0));
    				}
    			} else {
    				tvTTL3.setTextColor(Color.BLACK);
    			}
    			tvTTL3.setText(strTimeToLine);
    			tvTTL3.setVisibility(View.VISIBLE);
    			
    		} else {
    			tvTTL1.setVisibility(View.INVISIBLE);
    			tvTTL2.setVisibility(View.INVISIBLE);
    			tvTTL3.setVisibility(View.INVISIBLE);
    		}
    			
    		
    		// The autosave interval preference is in minutes. For example, 10 gives 10*60*1000 =
    		// 600000 ms between saves.
    		if(getPreferenceAutoSave() && (lastTrkAutoSave + (getPreferenceTrackAutoSaveInterval()*60*1000) < System.currentTimeMillis())) {
    				lastTrkAutoSave = System.currentTimeMillis();
    				autosaveNavigation();
    		}
    		
    		// GPS enable, disable or simulation
    		
    		if(!myBoat.isLocalized() && ! getPreferenceSimulationOn()){
    			myBoat.setSpeed(0f);
    		}
    		
    		// Below 0.1 speed the GPS bearing is not used, so the compass is started unless it is
    		// already active or marked KO. At speed it is stopped, unless the user started it.
    		if((myBoat.getSpeed()<0.1)){
    			if(!mCompass.isActive() && !mCompass.isKO()) {
    				mCompass.start();
    			}
    		} else {
    			if(mCompass.isActive() && !userStartCompass) {
    				mCompass.stop();	
    			}
    		}
    		
    		//Position Repaint
    		myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, 
    				mTrackMgr.getMyTrkPtList(),myStartLine, myLoc, raceChrono, mapOn, zoomOn) ;
    	}
    
	};
	
	Button.OnClickListener buttonWaypointListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Set the default waypoint name
			selWptDefaultName = (getWptDefaultName(myWpt.size()-1, myWpt));
			myDialogManager.showDialog(106);
		}
	};
	
	Button.OnClickListener buttonTgtListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(500);
		}
	};
	
	Button.OnClickListener buttonRouteListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(402);
			hideButtonBar();
		}
	};
	
	Button.OnClickListener buttonAdminListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(110);
		}
	};
	
	Button.OnClickListener buttonPrefListener = new Button.OnClickListener() {
		public void onClick(View v) {
			try{
  		  	 /* CAll Preference activity  */
               Intent i = new Intent(TheFastTrackActivity.this, TheFastTrackPreferences.class);
                startActivityForResult(i, 0);
			} catch (Exception e) {
				Toast.makeText(myContext, "Error opening preferences", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Button.OnClickListener buttonWindDirListener = new Button.OnClickListener() {
		public void onClick(View v) {
			showDialog(7);
		}
	};
	
	Button.OnClickListener buttonBarOnListener = new Button.OnClickListener() {
	public void onClick(View v) {
		if (!myView.isScreenLocked()) {
			if (buttonBar.getVisibility() == View.GONE)
				showButtonBar();
			else
				hideButtonBar();
		}
	}
};
	
	Button.OnClickListener buttonCancelMenuListener = new Button.OnClickListener() {
		public void onClick(View v) {
			hideButtonBar();
		}
	};
	
	Button.OnClickListener buttonWaypointHereListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Set the waypoint name
			selWptName = (getWptDefaultName(myWpt.size()-1, myWpt));
			selWptDefaultName = selWptName;
			handleWptDialog(3);
			hideButtonBar();
		}
	};
	Button.OnClickListener buttonAdminWaypointListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(100);
		}
	};
	
	Button.OnClickListener buttonTrackListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(200);
		}
	};
	
	Button.OnClickListener buttonProfileListener = new Button.OnClickListener() {
		public void onClick(View v) {
			mProfileManager.showProfileAlert(TheFastTrackActivity.this, myContext);
		}
	};
	
	Button.OnClickListener buttonRightArrowListener = new Button.OnClickListener() {
		public void onClick(View v) { // Move to the right and show MAP
			
			if (!myView.isScreenLocked()) {
				switch (getWindowIndex()) {
				case 0:
					// The position is painted with the map off before the map is activated, so the
					// first map frame does not use stale state.
					myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, 
							mTrackMgr.getMyTrkPtList(),myStartLine, myLoc, raceChrono, false, zoomOn) ;
					activateMap(false);
					setWindowIndex(getWindowIndex() + 1);
					cronoButtonBar.setVisibility(View.INVISIBLE);
					break;
	
				case 1:
					desactivateMap();
					zoomOn = false;
					cronoButtonBar.setVisibility(View.INVISIBLE);
					setWindowIndex(getWindowIndex() + 1);
					mDisplayManager.startLCT();
					break;
					
				case 2:
					zoomOn = true;
					setWindowIndex(0);
					mDisplayManager.startZoom();
					break;
				}
			}
		}
	};
	
	Button.OnClickListener buttonLeftArrowListener = new Button.OnClickListener() {
		public void onClick(View v) { // Move to the left and show ZOOM
			
			if (!myView.isScreenLocked())
				switch (getWindowIndex()) {
				case 0:
					zoomOn = false;
					cronoButtonBar.setVisibility(View.INVISIBLE);
					setWindowIndex(2);
					mDisplayManager.startLCT();
					break;
	
				case 1:
					desactivateMap();
					zoomOn = true;
					setWindowIndex(getWindowIndex() - 1);
					mDisplayManager.startZoom();
					break;
					
				case 2:
					myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, 
							mTrackMgr.getMyTrkPtList(),myStartLine, myLoc, raceChrono, false, zoomOn) ;
					activateMap(false);
					setWindowIndex(getWindowIndex() - 1);
					break;
				}
		}
	};
	
	Button.OnClickListener btOkMapListener = new Button.OnClickListener() {
		public void onClick(View v) {
			newLatitude = myMovingWptOverlay.getLatitudeSelect();
			newLongitude = myMovingWptOverlay.getLongitudeSelect();
			myMovingWptOverlay.removeWptMapSelect();
			myMapView.getOverlays().remove(myMovingWptOverlay);
			myMapView.getOverlays().remove(myLocationOverlay);
			// prevMapOn is the map state saved before map waypoint creation, and it is restored
			// here. OK then feeds the chosen coordinates into state machine event 0, while Cancel
			// discards them.
			if (!prevMapOn) // Restore map previous status if it was Off
				desactivateMap();
			else
				activateMap(false);
			buttonBarCreateWpt.setVisibility(View.GONE);
			simpleStateMachine(0);
		}
	};
	
	Button.OnClickListener btCancelMapListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(),"Cancel", Toast.LENGTH_SHORT).show();
			myMovingWptOverlay.removeWptMapSelect();
			myMapView.getOverlays().remove(myMovingWptOverlay);
			myMapView.getOverlays().remove(myLocationOverlay);
			if (!prevMapOn) // Restore map previous status if it was Off
				desactivateMap();
			else
				activateMap(false);
			buttonBarCreateWpt.setVisibility(View.GONE);
		}
	};
	
	Button.OnClickListener buttonCronoStartListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// starts or stops the chrono
			if (!myView.isScreenLocked())
				if (raceChrono.getCurrentStatus() == STOPPED) {
					// Starting builds a new chronometer from the remaining millis with a 100 ms
					// tick instead of resuming the old instance.
					raceChrono = new MyChronometer(raceChrono.getLeftMillis(), 100L);
					raceChrono.startChrono();
					buttonCronoStart.setText("Stop");
					buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_stop_chrono), null, null, null);
					buttonCronoSync.setText("Sync");
					buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_sync_chrono), null, null, null);
				} else {
					raceChrono.stopChrono();
					
					buttonCronoStart.setText("Start");
					buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_start_chrono), null, null, null);
					buttonCronoSync.setText("Reset");
					buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_reset_chrono), null, null, null);
					
				}
		}
	};
	
	Button.OnClickListener buttonCronoSyncListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				// sync or sets chrono
				if (raceChrono.getCurrentStatus() == STOPPED) {
					// While stopped, Reset truncates the total to whole minutes. For example, 4:37
					// becomes 4:00, which is 240000 ms.
					raceChrono = new MyChronometer(
							((int) (raceChrono.getTotalMillis() / 60 / 1000) ) * 60 * 1000,
							100L);
				} else {
					// Sync chrono
					int chMin = raceChrono.getMinutes();
					int chSec = raceChrono.getSeconds();
					if (chMin > 0 && chSec < 30) {
						raceChrono = new MyChronometer(chMin * 60 * 1000, 100L);
						raceChrono.startChrono();
					} else
					if (chSec >= 30) {
						raceChrono = new MyChronometer( (chMin+1) * 60 * 1000, 100L);
						raceChrono.startChrono();
					}
				}
			}
		}
	};
	
	Button.OnClickListener buttonCronoMinPlusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			
			if (!myView.isScreenLocked())
				if (raceChrono.getCurrentStatus()==RUNNING) {
					// The running chrono is stopped before its remaining millis are read, then
					// restarted one minute longer.
					raceChrono.stopChrono();
					raceChrono = new MyChronometer(raceChrono.getLeftMillis()+60*1000, 100L);
					raceChrono.startChrono();
				} else {
					raceChrono = new MyChronometer(raceChrono.getLeftMillis()+60*1000, 100L);
				}
		}
	};
	
	Button.OnClickListener buttonCronoMinMinusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			
			// The minus-one-minute step needs at least one whole minute left, so the remaining
			// time never goes negative.
			if (!myView.isScreenLocked() && raceChrono.getMinutes()>0)
				
				if (raceChrono.getCurrentStatus()==RUNNING) {
					raceChrono.stopChrono();
					raceChrono = new MyChronometer(raceChrono.getLeftMillis()-60*1000, 100L);
					raceChrono.startChrono();
				} else {
					raceChrono = new MyChronometer(raceChrono.getLeftMillis()-60*1000, 100L);
				}
		}
	};
	
	Button.OnClickListener btSpeedPlusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked())
				myBoat.setSpeed(myBoat.getSpeed() + 0.1f);
		}
	};
	
	Button.OnClickListener btSpeedMinusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Speed is only reduced while it is above 0.1, so a single step cannot take it below
			// about zero.
			if (!myView.isScreenLocked() && myBoat.getSpeed()>0.1f)
				myBoat.setSpeed(myBoat.getSpeed() - 0.1f);
		}
	};
	
	Button.OnClickListener buttonBoatLocationListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				setMapMoved(false);
				centerBoatOnMap();
			}
		}
	};
	
	
	
	Button.OnClickListener buttonMapRotationListener = new Button.OnClickListener() {
		public void onClick(View v) {
			
			// Rotation status 1 switches to 2, and both 2 and 3 are handled explicitly. The new
			// value lives only for the current session.
			switch(mRotationManager.getRotationStatus()){
			
			case 1:
				mRotationManager.setCurSessionPref(2);
				break;
			case 2:
				mRotationManager.setCurSessionPref(1);
				break;
			case 3:
				mRotationManager.setCurSessionPref(2);
				break;
			}
			
			// apply the new rotation setting and refresh the map and its button
		
			setMapMoved(true);
			orientateMap();
			
			changeButtonMapRotation();
		}
	};
	 
	Button.OnClickListener buttonMapConnectionListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDownloadMapManager.switchMapConnected();
			}
	};
	
	Button.OnClickListener buttonZoomPlusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked()){
				int i = mMapViewController.getZoomLevel(); 
				mMapViewController.setZoomLevel(++i);
			}
		}
	};
	
	Button.OnClickListener buttonZoomMinusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked() && mMapViewController.getZoomLevel()>0)
				mMapViewController.setZoomLevel(mMapViewController.getZoomLevel()-1);
		}
	};
	
	View.OnTouchListener mapTouchListener= new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean hayQueParar=false;

			// touches on a locked screen only highlight the lock button
			if (myView.isScreenLocked()){
				if (event.getAction() == MotionEvent.ACTION_UP){
					mDisplayManager.setLockScreenBtColor(Color.WHITE);
		    	} else {
		    		mDisplayManager.setLockScreenBtColor(Color.RED);
		    	}
				hayQueParar = true; 
			} else {
				setMapMoved(true);
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (myView.isScreenLocked()){
						hayQueParar = true; 
						mDisplayManager.setLockScreenBtColor(Color.RED);
					} else {
						// Long-click tracking starts on ACTION_DOWN. A helper thread vibrates once
						// MILLIS_LONGCLICK has passed.
						mGS.longClick_isClicked =true;
						
						lastKnownX = event.getX();
						lastKnownY = event.getY();
						clickStart =System.currentTimeMillis();	
						Log.d("TFT", "Touch X: " + String.valueOf(lastKnownX));
						mVAP = new VibrateAfterPeriod(myContext, TheFastTrackActivity.this);
						mVAP.start();
					}
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE && mGS.longClick_isClicked ){
					if (myView.isScreenLocked()){
						hayQueParar = true; 
						mDisplayManager.setLockScreenBtColor(Color.RED);
					} else {
						float curX =  event.getX();
						float curY =  event.getY();
						// Movement is measured as a percentage of the view size. For example, a 50
						// px shift on a 500 px wide view is 10%. Beyond MOVE_PERCENT_LONGCLICK the
						// gesture stops being a long click.
						if(Math.abs(lastKnownX-curX)*100/v.getWidth()>Constants.MOVE_PERCENT_LONGCLICK ||
								Math.abs(lastKnownY-curY)*100/v.getHeight()>Constants.MOVE_PERCENT_LONGCLICK){
							mGS.longClick_isClicked= false;
						}
					}
				}
		    	if (event.getAction() == MotionEvent.ACTION_UP){
		    		if (myView.isScreenLocked()){
						mDisplayManager.setLockScreenBtColor(Color.WHITE);
						hayQueParar = true; 
					} else {
			    		if (System.currentTimeMillis() - clickStart > Constants.MILLIS_LONGCLICK && mGS.longClick_isClicked){
				        	float curX =  event.getX();
							float curY =  event.getY();
							clickStart =System.currentTimeMillis();			    		
				        	GeoPoint pt = myMapView.getProjection().fromPixels((int)curX, (int)curY);
			    			// getLatitudeE6 and getLongitudeE6 hold microdegrees, so dividing by
			    			// 1000000 gives degrees. For example, 40416775 becomes 40.416775.
			    			myDialogManager.showDialogLongClick(new Waypoint(pt.getLatitudeE6()/1000000.0, pt.getLongitudeE6()/1000000.0));
			    			Log.d("TFT", "LongTouchPress X,Y: " + pt.getLatitudeE6() + "," + pt.getLongitudeE6());
			    		}
			    		// Clearing isRunning and then interrupting the sleeping thread keeps it
			    		// from vibrating after the finger is lifted.
			    		mVAP.isRunning = false;  //This kills the vibration
			    		try{ 
			    			mVAP.interrupt();  //And this kills the sleep as well!
			    		} catch(Exception e){
			    			Log.d("TFT","OnTouchListener " + e.getMessage());
			    		}
		    		}
		    	}
		    	
			}
			    	
			    	if (hayQueParar) return true; else return false;
		    	
			}
	};
	
	Button.OnClickListener buttonHelpListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(TheFastTrackActivity.this, Tutorial.class);
			startActivity(myIntent);
			hideButtonBar();
		}
	};
	
	Button.OnClickListener buttonMapListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				myDialogManager.showDialog(501);
			}
		}
	};
	
	Button.OnClickListener buttonDownloadMapListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			myDialogManager.showDialog(511);		
		}
	};
	
	Button.OnClickListener buttonLockListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Unlocking needs two presses within 1500 ms. A single press only stores the time and
			// shows a hint.
			if (lastTimeLockPressed+1500 > System.currentTimeMillis()){
				mDisplayManager.lockScreen(8); 
				myView.setScreenLocked(false);
			} else {
				lastTimeLockPressed = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_lock_remove), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Button.OnClickListener buttonNavigationStatusListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked())
				NavStatusAlert.showNavStatusAlert(TheFastTrackActivity.this, myContext, getWindowIndex());
		}
	};
	
	Button.OnClickListener buttonKPIInfoListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				if (buttonBar.getVisibility() == View.VISIBLE) hideButtonBar();
				mapKPIManager.switchVisibility();
			}
		}
	};
	
Button.OnClickListener buttonKPIInfoOffListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				mapKPIManager.switchVisibility();
			}
		}
	};
	
	Button.OnClickListener buttonShareListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			startActivity(ShareManager.createShareIntent(myKPIMgr.getFullReport()));
		}
	};
	
	Button.OnClickListener btMasListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				// AjustaRumbo keeps the manual bearing within its range when stepping by 2 degrees
				// past the wrap point.
				myBoat.setBearing(FuncionesNauticas.AjustaRumbo(myBoat.getBearing()+2));
			}
		}
	};
	
	Button.OnClickListener btMenosListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				myBoat.setBearing(FuncionesNauticas.AjustaRumbo(myBoat.getBearing()-2));
			}
		}
	};

	public TheFastTrackActivity() {
		buttonStatsListener = new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// run Stats
				if((mTrackMgr.getTrackSize() - myTrkPtListIndex)>0){
					new LineChartAlert(myContext, mTrackMgr.getMyTrkPtList(), 0, TheFastTrackActivity.this, true);
				}
				else {

					Toast.makeText(myContext, 
							getResources().getString(R.string.st_error_no_trk),
							Toast.LENGTH_LONG).show();
				}
				hideButtonBar();
			}
		};
		
		buttonImportTrackListener = new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myDialogManager.showDialog(210);
			}
		};
	}
	
}
