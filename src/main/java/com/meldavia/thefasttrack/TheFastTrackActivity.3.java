package com.meldavia.thefasttrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.meldavia.downloadmap.SavedMapsUtils;
import com.meldavia.maps.MapViewController;
import com.meldavia.maps.RotationManager;
import com.meldavia.notifications.TheFastTrackNotifications;
import com.meldavia.util.Compass;
import com.meldavia.util.GPSStatus;
import com.meldavia.util.Log;
import com.meldavia.util.MyLocationListener;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable {
	private TheFastTrackNotifications myNotifications;
	
	//Location
	public static  long cycleInterval=250;  //ms time to refresh main window
    public static  int cycleMeters=1;
    private LocationManager locationManager;
    private MyLocationListener geoUpdateHandler = new MyLocationListener(this);
    Location myLoc;
    	
	//Threading
    Thread myThread;
    Handler handler;
    boolean running;
    boolean prevSimulationState;
	float prevSimulationLat;
	float prevSimulationLon;
	int prevPositionIcon;
	
	public static long notificationCycle=180000;  // 3 minutes
    protected boolean isRouteDisplayed() {
        return false;
    }
    protected boolean isLocationDisplayed() {
        return true;
    }
    
	//Boat
	protected Boat myBoat=new Boat(1.0, 1.0, 0.0F, 0.0F);
	private AudioManager audio; //for buttons
	
	//Context
	private Context myContext;
	
	//Global state and profiles
	public TheFastTrackGlobalState mGS;
	public ProfileManager mProfileManager;
	public RotationManager mRotationManager;
	
	//Preferences
	SharedPreferences preferences;
	public SharedPreferenceManager mSharedPreferenceManager;
	 
	
	//Views
	public TheFastTrackView myView;
	public MapView myMapView;
	private Compass mCompass;
	private LinearLayout buttonBar;
		
	//KPI
    protected KPIManager myKPIMgr;
    protected MapKPIManager mapKPIManager;
    
	//Dialogs
	public DialogManager myDialogManager;
	public DownloadMapManager myDownloadMapManager; 
		
	//Waypoint
	List<Waypoint> myWpt=new ArrayList<Waypoint>();
	
	//Leg
	List<Leg> myLegList=new ArrayList<Leg>();
	
	//Track
	public TrackManager mTrackMgr =new TrackManager(true);
	RouteManager mRouteMgr=new RouteManager(null);
	//Multiple Tracks
	LoadedTracksManager mLoadedTracksMgr =new LoadedTracksManager();
		
	//Start Line
	StartLine myStartLine=null;
	/**
	 * Set to the current time in onCreate, so the first track autosave interval is counted from
	 * startup.
	 */
	long lastTrkAutoSave=0;
	
	//Race chrono
	MyChronometer raceChrono=new MyChronometer();

	//Map Enabled
	boolean zoomOn=false;
	boolean mapOn=false;
	boolean simulationOn=false;
	
	//KPI Options
	int[] KPISelected;
	int[] mapKPISelected;
	int[] lctKPISelected;
	int mapKPIFontSize;

	//Boat config options 
	ProximityAlerts mProxAlert;
	
	//Custom Map Controller
	public MapViewController mMapViewController;
	int screenWidth;
	int screenHeight;
	

	//Simulation
	private GPSStatus mGPSStatusSimulation;

	//Display Screen
	public DisplayManager mDisplayManager;

	//General
	long lastTimeBackPressed;

	//LCT View Type
	private int lctViewType;
	private int lctViewTypeDestination;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        	       	    
	    super.onCreate(savedInstanceState);
	    	    
	    setContentView(R.layout.main);
        
        //Context
        myContext=this; 
        
        //Sensors
	    mCompass = new Compass(this);
	    
	    /* Managing preferences */
	    PreferenceManager.setDefaultValues(getBaseContext(),R.xml.preferences, false);
        preferences =PreferenceManager.getDefaultSharedPreferences(this); 
	    myBoat.setNumSmoothSeconds(new int[]{getPreferenceSmoothSeconds(),getPreferenceSmoothVMGSeconds()});
	    	   		
			//Layout elements
			setLayoutElements(); 

			//DisplayMetrics
			mDisplayManager.init();
			
			
			//Data		
			setCurrentWpt(-1);
			mGS=new TheFastTrackGlobalState();
			
			
			mSharedPreferenceManager = new SharedPreferenceManager(getBaseContext(), this);
		
			mSharedPreferenceManager.loadValues();

			mProfileManager=new ProfileManager(mSharedPreferenceManager.profile);
			
			// KPISelected, mapKPISelected and lctKPISelected must already be allocated here (5, 6
			// and 4 slots), because they are filled by index.
			KPISelected[0] = mSharedPreferenceManager.KPIVal1;
			KPISelected[1] = mSharedPreferenceManager.KPIVal2;
			KPISelected[2] = mSharedPreferenceManager.KPIVal3;
			KPISelected[3] = mSharedPreferenceManager.KPIVal4;
			KPISelected[4] = mSharedPreferenceManager.KPIVal5;

			mapKPISelected[0] = mSharedPreferenceManager.mapKPIVal1;
			mapKPISelected[1] = mSharedPreferenceManager.mapKPIVal2;
			mapKPISelected[2] = mSharedPreferenceManager.mapKPIVal3;
			mapKPISelected[3] = mSharedPreferenceManager.mapKPIVal4;
			mapKPISelected[4] = mSharedPreferenceManager.mapKPIVal5;
			mapKPISelected[5] = mSharedPreferenceManager.mapKPIVal6;
			
			lctKPISelected[0] = mSharedPreferenceManager.lctKPIVal1;
			lctKPISelected[1] = mSharedPreferenceManager.lctKPIVal2;
			lctKPISelected[2] = mSharedPreferenceManager.lctKPIVal3;
			lctKPISelected[3] = mSharedPreferenceManager.lctKPIVal4;

			mapKPIFontSize = mSharedPreferenceManager.mapKPIFontSize;
        
			lctViewType=mSharedPreferenceManager.lctViewType;
			lctViewTypeDestination=mSharedPreferenceManager.lctViewTypeDestination;
			
           locationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
           myNotifications=new TheFastTrackNotifications(getApplicationContext(), preferences);

           //Screen keep on option
          if (getPreferenceKeepOn()) { 
          	try {
  	        	myView.setKeepScreenOn(true);
  	        	myMapView.setKeepScreenOn(true);
  	    	}catch (Exception e) {
  	    		Toast.makeText(getApplicationContext(), e.getMessage() , Toast.LENGTH_SHORT).show();
  	    	}       	
          }           
          //Preferences for the notifications
          notificationCycle=getPreferenceTTSInterval()*60000;
		  			
		  //Selected Map Cartography Enabled     
		  zoomOn=true;
		  mDisplayManager.updateZoomKPI();
		  // startSimulation() and stopSimulation() use locationManager and mDisplayManager, so
		  // both must be set before this point.
		  if (getPreferenceSimulationOn()) {
			  simulationOn=true;
			  startSimulation();
		  }
		  else {
			  simulationOn=false;
			  stopSimulation();
		  }
		  //Init last saved track       
		  lastTrkAutoSave=System.currentTimeMillis(); 
		  
		  audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	      
		  //Dialogs
		  myDialogManager=new DialogManager(this, myContext);
		  myDownloadMapManager =new DownloadMapManager(this, myContext);
		  myKPIMgr = new KPIManager(this); 
		  
		  //WakeLock: Keep On 
		  try {
			acquireWakeLock();
		  } catch (Exception e) {
			  Log.d("TFT", "TFT Activity. onCreate "+e.getMessage());
		  }
		  prevSimulationState=getPreferenceSimulationOn();
		  prevSimulationLat=getPreferenceSimulationLat();
		  prevSimulationLon=getPreferenceSimulationLon();
		  prevPositionIcon=getPreferenceMapPositionIcon();
		  
        //Custom created Views 
		mapKPIManager = new MapKPIManager(this,findViewById(R.id.tbMapKPI), 
				findViewById(R.id.buttonKPIInfo),
				findViewById(R.id.buttonKPIInfoOff),
				mapKPIFontSize);

		mProxAlert=new ProximityAlerts(getBaseContext(), getPreferenceProximityAlertsStatus(), getPreferenceProximityAlertsDistance());
		
		//Map Controller
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth=metrics.widthPixels;
		screenHeight=metrics.heightPixels;
		mMapViewController=new MapViewController(myContext, (ViewGroup) findViewById(R.id.OSMMapLayout),screenWidth, screenHeight ,getPreferenceTilesSize(), this, getPreferenceMapOrientation());
		// Cartography 6 loads the last custom map. If that fails, it falls back to 3, which the
		// next check then applies.
		if (mSharedPreferenceManager.mapCartography==6) {
			try {
				//Load Custom Map
				performCustomMapLoad(mSharedPreferenceManager.lastCustomMap);
				mMapViewController.setCurrentMapViewType(3);          
			} catch (Exception e) {
				Log.d("TFT", "TheFastTrackActivity. onCreate. Error loading custom map "+mSharedPreferenceManager.lastCustomMap +" exception: "+e.getMessage());
				mSharedPreferenceManager.mapCartography=3;
			}
		}
		if (mSharedPreferenceManager.mapCartography==3) {
			mMapViewController.setCurrentMapViewType(3);          
		}

		
		 setLoadingTrack(true);
			if (!simulationOn) {
				// exitOk still false at start means the last session did not exit through the
				// double back press, so the autosaved navigation is offered for recovery.
				if (!mSharedPreferenceManager.exitOk && getPreferenceRecoverBkp() && getPreferenceAutoSave()) {
					myDialogManager.showDialog(120);						
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_RecoverBkp) , Toast.LENGTH_LONG).show(); 
					autoloadNavigation(true);
				}
				else{
						//First Init, Load last Boat position
					if (getPreferenceInitValues()) {
						autoloadNavigation(false);
					}
					else {
						// Without init values only the latitude is restored here; the longitude is
						// restored below in both cases.
						myBoat.setLatitude(mSharedPreferenceManager.getBoatLatitude());
					}
					myBoat.setLongitude(mSharedPreferenceManager.getBoatLongitude());
				}

			}
            setLoadingTrack(false);    
            
            
            //Preferences
        	mRotationManager=new RotationManager(this, getPreferenceMapOrientation());
        	
        	
        	// Cleared and saved at once, so a crash before a proper exit is detected on the next
        	// start.
        	mSharedPreferenceManager.exitOk = false;
        	mSharedPreferenceManager.saveValues();
           // The start news is shown until its stored release number reaches 85.
           if (mSharedPreferenceManager.startNewsRelease<85) {            
        	 mDisplayManager.showStartNews();         
       	    }

           donateRequest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!simulationOn) {
			// GPS updates are asked for at half the refresh interval (250/2 = 125 ms) and every
			// cycleMeters metre, so each refresh cycle should have a fresh fix. In simulation the
			// position comes from preferences, not from GPS.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		}
		// A new thread is created on each call; running is shared by all of them.
		startThread();
	}
	@Override
	protected void onRestart() {
		// Calls super.onResume() from onRestart(), so GPS updates are requested and a thread is
		// started here as well as in onResume().
		super.onResume();
		if (!simulationOn) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		}
		startThread();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Location updates are removed before the loop thread is stopped.
		locationManager.removeUpdates(geoUpdateHandler);
		stopThread();
		releaseWakeLock();
		// Calls super.onPause() from onDestroy().
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP: 
	        	 audio.adjustStreamVolume(
	        		   AudioManager.STREAM_MUSIC,
	        		   AudioManager.ADJUST_RAISE, 
	        		   AudioManager.FLAG_SHOW_UI);
	           handled = true;
	             break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	 audio.adjustStreamVolume(
	        		   AudioManager.STREAM_MUSIC,
	        		   AudioManager.ADJUST_LOWER, 
	        		   AudioManager.FLAG_SHOW_UI);  
	           handled = true;
	           break;
	        case KeyEvent.KEYCODE_BACK:
	            //Close buttonbar
	        	if (buttonBar.getVisibility()==View.VISIBLE){
	        		hideButtonBar();
	        	}
	        	else 
	        		if (mapKPIManager.isVisible()) {
	        			mapKPIManager.switchVisibility();
	        		}
	        		else
	        	{
	        		// A second back press within 4000 ms exits. It marks the session as closed
	        		// properly (exitOk) before saving, so the backup recovery in onCreate is
	        		// skipped on the next start.
	        		if (lastTimeBackPressed + 4000> System.currentTimeMillis()) {
	        			mSharedPreferenceManager.exitOk = true;
		            	mSharedPreferenceManager.saveValues();
		        		autosaveNavigation();
		        		marketEvaluation();
	        		} else {
	        			// The first press only starts the 4 second window and shows a confirmation
	        			// message.
	        			lastTimeBackPressed=System.currentTimeMillis();
	        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_exit_confirm) , Toast.LENGTH_SHORT).show();        			
	        		}        
	        	}

        	  handled=true;
	        	break;
	     }
        return handled;
	 }
		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 0 is the settings screen. Each changed preference is reapplied here, because the
		// activity keeps its own copies of them.
		if (requestCode==0) {
	            	if (getPreferenceKeepOn()) { 
	    	        	myView.setKeepScreenOn(true);
	    	        	myMapView.setKeepScreenOn(true);
	            	}
	            	else {
	    	        	myView.setKeepScreenOn(false);
	    	        	myMapView.setKeepScreenOn(false);
	            	}
	            				
            	if (!getPreferenceGenerateLegs() && myLegList.size()>0 ) {
            		myLegList.clear();
            	}
            	//Simulation changed
            	if (prevSimulationState!=getPreferenceSimulationOn()) {
            		if (getPreferenceSimulationOn()) {
            			startSimulation();
            		}
            		else {
            			stopSimulation();
            		}
            	    if (mTrackMgr.getTrackSize()>0) {
            		   myDialogManager.showDialog(204);	   
            	    }
            		prevSimulationState=getPreferenceSimulationOn();
            	}
            	else
            		if ((prevSimulationLat!=getPreferenceSimulationLat()|| prevSimulationLon!=getPreferenceSimulationLon()) && getPreferenceSimulationOn()) {
                		myBoat.setLatitude(getPreferenceSimulationLat());
                		myBoat.setLongitude(getPreferenceSimulationLon());
                		prevSimulationLat=getPreferenceSimulationLat();
                		prevSimulationLon=getPreferenceSimulationLon();
                		myView.animateToBoat();
            		}
            	//Update position icon
                if (prevPositionIcon!=getPreferenceMapPositionIcon()) {
                	//Normal View
                	myView.myMapLinesBoatOverlay.updateBoatBitmap();
                	//OSM map view
            		if (getWindowIndex()==1  
            			&& mMapViewController.getCurrentMapViewType()==3
            			&& mMapViewController.mMapBitmapsOverlayOSM!=null) {
                		mMapViewController.mMapBitmapsOverlayOSM.updateBoatBitmap();
            		}
                	prevPositionIcon=getPreferenceMapPositionIcon();
            	}                	
            	// Same minutes to milliseconds conversion as in onCreate.
            	notificationCycle=getPreferenceTTSInterval()*60000;
       			mRouteMgr.setDist2Wpt(getPreferenceWptDist());
        		mProxAlert.updateValues(getPreferenceProximityAlertsStatus(), getPreferenceProximityAlertsDistance());
        		hideButtonBar();
        		if (mMapViewController.getTilesCacheSize()!=getPreferenceTilesSize()) {
        			mMapViewController.setTilesCacheSize(getPreferenceTilesSize());
        		}
        		mMapViewController.setRotable(getPreferenceMapOrientation());
        		mRotationManager.setOverallPref(getPreferenceMapOrientation());
        		myBoat.setNumSmoothSeconds(new int[]{getPreferenceSmoothSeconds(),getPreferenceSmoothVMGSeconds()});
        }
		if (requestCode==1) {
				if (resultCode==0) {
					Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
				} 
				else if(data!=null) {		
						// Let's read the response
					FileManager myFM= new FileManager(myContext, data.getAction(), myView);
					int numWpt=myFM.loadWptFile(myWpt, myBoat, false);
					if (numWpt>0) {
						Toast.makeText(getApplicationContext(), 
							numWpt+getResources().getString(R.string.st_num_wpt_found) , Toast.LENGTH_LONG).show(); 
						myView.updatePosition(myBoat,myWpt, getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
						myView.updateWptItimizedOverlay(myWpt);
					}
					else 
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_wpt_found) , Toast.LENGTH_LONG).show(); 
				}
			}
		if (requestCode==2) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) {			
				// Let's read the response
				FileManager myFM= new FileManager(myContext, data.getAction(), myView);
				List<Integer> wptList=new ArrayList<Integer>();
				int numWpt=myFM.loadRteWptFile(myWpt, wptList, myBoat, true);
				if (numWpt>0) {
					Toast.makeText(getApplicationContext(), 
						numWpt+getResources().getString(R.string.st_num_rte_wpt_found) , Toast.LENGTH_LONG).show();
					mRouteMgr.deleteRoute();
					createRouteManager(wptList);
					//Autorouting
					myDialogManager.showDialog(401);
										
				}
					if (numWpt>0) {
						Toast.makeText(getApplicationContext(), 
							numWpt+getResources().getString(R.string.st_num_wpt_found) , Toast.LENGTH_LONG).show();
						myView.updatePosition(myBoat,myWpt, getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
						myView.updateWptItimizedOverlay(myWpt);
				}
					else 
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_wpt_found) , Toast.LENGTH_LONG).show(); 
		}}
		if (requestCode==3) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{	
		    	// Let's read the response
				if (mLoadedTracksMgr.size()>=1) {
					if (mLoadedTracksMgr.removeTrackManager(0, this)==0) {
						myView.removeTrackStartOverLay(mLoadedTracksMgr, this);
					}
				}
		     	performTrackLoad(data.getAction(), false);
			}
		}
		if (requestCode==4) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) {			
				performCustomMapLoad(data.getAction());		
			}
		}
		if (requestCode==5) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				mMapViewController.calibrateCustomMap(data.getAction());
				myDialogManager.showDialog(503);
			}	
		}			
			if (requestCode==6) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				myDownloadMapManager.openMap(data.getAction());				
				mMapViewController.startOSM(false, -1);
				mMapViewController.disableCustomMap();
			}	
		}
		if (requestCode==7) {
			if (resultCode==0) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				String filePath = data.getAction();
				int p=filePath.lastIndexOf("/");
				// Only the file name is kept; with no "/" the whole path is used.
				String mapName=p==-1?filePath:filePath.substring(p+1);
				SavedMapsUtils.MapInfo mi= SavedMapsUtils.loadSavedMapInfo(this, Constants.DOWNLOAD_MAPS_DIR+"/"+mapName);
				// Map source 3 is accepted together with OSM map type 4
				if (mi.getMapSource()==3 && mSharedPreferenceManager.osmMapType==4
						|| mi.getMapSource()==mSharedPreferenceManager.osmMapType) {
					Log.d("TFT", "OnActivityResult Download Map Dest: "+Constants.DOWNLOAD_MAPS_DIR+"/"+mapName);
					myDownloadMapManager.downloadMap(mapName);				
				} else {
					Toast.makeText(this, getResources().getString(R.string.st_error_mix_mapsources),Toast.LENGTH_LONG).show();
				}
			}	
		}

	}
	
	//Threading
	public void startThread() {
		// Set before the thread starts so run() enters its loop; stopThread() clears it, and the
		// loop only ends at the next check.
		running=true;
		myThread=new Thread(this);
		myThread.start();
	}
	public void stopThread() {
		running=false;
		boolean retry=true;
		// Retries the join until it completes, so this never returns while run() may still be
		// posting messages to handler.
		while (retry)
			try { 		
				myThread.join();
				retry=false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}	
	@Override
	public void run() {
		while (running) {
			long startTime =System.currentTimeMillis();
			// The work of each cycle is done on the handler's thread; this thread only posts one
			// empty message per cycle.
			handler.sendMessage(handler.obtainMessage());
			long endTime=System.currentTimeMillis()-startTime;
			// Sleeps for what is left of the cycle, so messages are posted about every
			// cycleInterval ms (250 ms gives about 4 per second). When posting took longer than
			// the cycle, the next message is posted at once.
			if (endTime<cycleInterval)
				try {
					Thread.sleep(cycleInterval-endTime);
				} catch (Exception e) {
				}
			}
		
	}

	
	private void startSimulation() {
		simulationOn=true;
		Location loc;
			// Location updates are removed and a synthetic fix is built from the preferences, with
			// status OK and the current time, so the display treats it as a live fix.
			mDisplayManager.startSimulation();
			locationManager.removeUpdates(geoUpdateHandler);
			loc=new Location("dummy");
			loc.setLatitude(getPreferenceSimulationLat());
			loc.setLongitude(getPreferenceSimulationLon());
			mGPSStatusSimulation=new GPSStatus();
			mGPSStatusSimulation.setLastLocation(loc);
			mGPSStatusSimulation.setInitiated(true);
			mGPSStatusSimulation.setLastLectureMillis(System.currentTimeMillis());
			mGPSStatusSimulation.setLastLectureOKMillis(mGPSStatusSimulation.getLastLectureMillis());
			mGPSStatusSimulation.setStatus(GPSStatus.STATUS_OK);
			myBoat.setLatitude(loc.getLatitude());
			myBoat.setLongitude(loc.getLongitude());
			// Fixed simulated values: speed 4.0 and altitude 2.3.
			float simSpeed=(float)4.0;
			myBoat.setSpeed(simSpeed);
			myBoat.setAltitude(2.3F);
			myBoat.setLastUpdate(System.currentTimeMillis());
	}
	private void stopSimulation() {
		simulationOn=false;
		mDisplayManager.stopSimulation();
		// Speed is zeroed so the display does not keep showing the simulated 4.0 until the first
		// real fix arrives.
		myBoat.setSpeed(0);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		// The GPS status is seeded with the last session location rather than the simulated one.
		geoUpdateHandler.initGPSStatus(lastSessionLocation());
	}
	
}
