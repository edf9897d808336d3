/*
 * Runs the main screen of a sailing navigation app, keeping boat, waypoint, leg, route, track and
 * start-line state and showing it in a zoom, map or line-chart window chosen with the arrow
 * buttons. A worker thread posts a message every cycleInterval ms; the handler, on the main
 * thread, refreshes track metrics, VMG, chronometer, start-line texts, autosave and compass, then
 * repaints. Real or simulated fixes pass through businessLogicOnLocationChange into
 * simpleStateMachine, which moves between START_ST, SAILING_ST and TTL_ST. Dialogs first fill
 * shared fields such as newLatitude, newLongitude, newBearing, selWptName, wptNumber and checked,
 * then fire the event that reads them.
 */
package com.meldavia.thefasttrack;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.meldavia.downloadmap.SavedMapsUtils;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own Runnable: startThread hands this object to a new Thread, whose run()
 * only posts ticks to handler, so every view change happens on the main thread.
 */
public class TheFastTrackActivity extends MapActivity implements Runnable {

    /**
     * Passed to myView.getScreenHeight when activateMap sizes the Google map layout.
     */
    private static final boolean FULL_SCREEN = true;
    private static final boolean SEMI_SCREEN = false;

    /**
     * Created in onCreate; mapTouchListener sets and clears its longClick_isClicked flag on each
     * gesture.
     */
    public TheFastTrackGlobalState mGS;
    public SharedPreferenceManager mSharedPreferenceManager;
    public ProfileManager mProfileManager;
    public TheFastTrackView myView;
    private Context myContext;
    public DialogManager myDialogManager;
    public DownloadMapManager myDownloadMapManager;
    SharedPreferences preferences;

    //WakeLock
    private PowerManager.WakeLock wakeLock;

    /**
     * When true, the state machine and TTL code log, and createWpt(OPT_PREV_WPT) first calls
     * debugUpdateBoat, which moves and turns the boat.
     */
    Boolean debug = false;
    public MapView myMapView;

    private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();

    /**
     * Screen coordinates of the last touch-down; a later move further than
     * Constants.MOVE_PERCENT_LONGCLICK percent of the view from here cancels the long press.
     */
    public float lastKnownX, lastKnownY;

    /**
     * While true, new fixes no longer recenter the map on the boat; the boat-location button
     * clears it, while touches and the rotation button set it.
     */
    public boolean mapMoved = false;


    public RotationManager mRotationManager;
    protected KPIManager myKPIMgr;

    private LocationManager locationManager;
    /**
     * Registered with the LocationManager for GPS fixes; when simulation is off the handler reads
     * its GPSStatus on each tick.
     */
    private MyLocationListener geoUpdateHandler = new MyLocationListener(this);

    /**
     * One of START_ST, SAILING_ST or TTL_ST; simpleStateMachine, handleSelDestDialog and
     * sailToWaypoint are the places that change it.
     */
    public int appState = START_ST;


    // app events

    /**
     * Used when event was not yet set
     */
    public static final int AUTO_EV = -1;

    /**
     * Value indicating that event is Waypoint click;
     */
    public static final int WPT_CLICK_EV = 0;

    /**
     * Value indicating that event is bearing change
     */
    public static final int BEARING_CHG_EV = 1;

    /**
     * Value indicating that event is GPS Signal acquired
     */
    public static final int GPS_FIXED_EV = 2;

    /**
     * Value indicating that event is GPS Signal lost
     */
    public static final int GPS_LOST_EV = 3;

    /**
     * Value indicating that all waypoints and legs has been deleted;
     */
    public static final int LEGS_DELETED_EV = 4;

    /**
     * Value indicating that a current waypoint has been deleted;
     */
    public static final int WPT_DELETED_EV = 5;

    /**
     * Value indicating a destination waypoint event
     */
    public static final int DEST_WPT_EV = 6;

    /**
     * Value indicating user wants to stop navigation;
     */
    public static final int STOP_NAV_EV = 7;

    /**
     * Event : Chrono reaches START_TTL min (usualy 4 minutes) before start
     */
    public static final int START_TTL = 8;

    /**
     * Event : Chrono reaches TTL min (usualy 2 minutes) before start
     */
    public static final int TTL_EV = 9;

    public int appEvent = AUTO_EV; //When set to AUTO, events are determined based on appState,
    // when not AUTO event is processed regardless of appState


    // app states

    /**
     * Normal status of application. Autopilot is off. Navigating is off
     */
    public static final int START_ST = 0;


    /**
     * Crono is started and counting down, sailing through start line not started
     */
    public static final int SAILING_ST = 1;

    /**
     * State set when reaching START_TTL, usualy 4 minutes before start;
     */
    public static final int TTL_ST = 2;


    /**
     * Live boat state that both real and simulated fixes overwrite; its speed comes from
     * Location.getSpeed, so it is in metres per second.
     */
    protected Boat myBoat = new Boat(1, 1, 0, 0);
    /**
     * Indexes into this list are held by currentWpt, wptNumber, each leg's route2Wpt, the route
     * manager and the start line; deleting waypoints replaces the list and remaps those indexes.
     */
    List<Waypoint> myWpt = new ArrayList<Waypoint>(); //Waypoint list
    List<Leg> myLegList = new ArrayList<Leg>(); //Route list
    /**
     * run() sleeps so that each tick lasts this many milliseconds, and GPS updates are requested
     * with half of it as minimum time, 125 ms at the initial 250.
     */
    public static long cycleInterval = 250;  //Will be set depending on Boat speed
    /**
     * Minimum distance in metres between GPS updates, passed together with cycleInterval/2
     * whenever updates are requested.
     */
    public static int cycleMeters = 1; //Will be set depending on Boat speed
    public static float maxInterval = 3000; //Will be set depending on Boat speed;
    /**
     * Milliseconds between spoken navigation reports; onCreate and onActivityResult set it to the
     * ttsInterval minutes times 60000, so the default of 3 gives the initial 180000.
     */
    public static long notificationCycle = 180000;
    /**
     * Track of the current session, built with true; tracks read from files get their own
     * TrackManager built with false and live in mLoadedTracksMgr.
     */
    public TrackManager mTrackMgr = new TrackManager(true);
    /**
     * createRouteManager replaces this instance, so other code should read it through the field
     * instead of holding its own reference.
     */
    RouteManager mRouteMgr = new RouteManager(null);
    LoadedTracksManager mLoadedTracksMgr = new LoadedTracksManager();
    /**
     * Index in the session track from which the stats button counts points: performTrackLoad sets
     * it to the loaded size, deleteElements resets it to 0.
     */
    int myTrkPtListIndex = 0;
    long lastChartListUpdate = 0;
    /**
     * Non-null from the moment validateTTLWpts accepts two buoys until removeTTLWpts; TTL_ST code
     * and the start-line texts in handler read it.
     */
    StartLine myStartLine = null;


    /**
     * Index of the destination waypoint in myWpt, or -1 when there is none.
     */
    int currentWpt = -1; //Pointer of the current waypoint being used, as default is none

    // Keep last pressed or used waypoint, nearest to touch point
    int wptCounter = -1; //Used for waypoint
    /**
     * Cleared when the user answers No to the new-destination question, which keeps WPT_CLICK_EV
     * from asking again; the START_ST branch of DEST_WPT_EV sets it back to true.
     */
    boolean previousDecision = true; //Used for new waypoint

    /**
     * Timestamps of the last track update, autosave and metrics refresh; handler compares them
     * with the clock so each task runs at its own period rather than on every tick.
     */
    long lastTrkUpdate = 0; //Used for track update
    long lastTrkAutoSave = 0;
    long lastTrkMetricsUpdate = 0;

    /**
     * Race countdown; the button handlers mostly replace it with a new MyChronometer built from
     * the remaining millis and a 100 ms step instead of changing it in place.
     */
    MyChronometer raceChrono = new MyChronometer();
    public static final int CHART_UPDATE_INTERVAL = 1;

    /**
     * Prefix for default waypoint names, giving names such as "Waypoint 3".
     */
    String wptNamePref = "Waypoint ";

    /**
     * selWptName is the name createWpt gives the next waypoint; selWptDefaultName is the default
     * that updateOriginalName compares it with to tell whether the user edited it.
     */
    String selWptName = "";   //Used for edit waypoint
    String selWptDefaultName = ""; //Used for edit waypoint

    //DEBUG Controls
    boolean zoomOn = false;
    /**
     * True while the map window is shown; the start-line texts and auto-centering on new fixes
     * only run while it is true.
     */
    boolean mapOn = false;
    /**
     * Map state saved by optMapWpt before it shows the map, so the pin bar's OK and Cancel buttons
     * can restore it.
     */
    boolean prevMapOn = mapOn;
    /**
     * Zoom state saved when activateMap turns the map on and restored by desactivateMap.
     */
    boolean prevZoomOn = zoomOn;
    /**
     * Whether the handler last saw the chrono running, so its stop handling runs once when the
     * countdown ends rather than on every tick.
     */
    boolean chronoRunning = false;
    boolean simulationOn = false;
    /**
     * Current window, one of INDEX_ZOOM, INDEX_MAP or INDEX_LCT.
     */
    int windowIndex = 0;

    public static final int INDEX_ZOOM = 0;
    public static final int INDEX_MAP = 1;
    public static final int INDEX_LCT = 2;


    /**
     * Row picked in the DIALOG_WPT list; the rows equal the OPT_ constants, so row 3 is
     * OPT_CUR_POS, and WPT_CLICK_EV passes this value to createWpt.
     */
    int opcSelect = 0;
    int opcMgmSelect = 0;
    int opcDestSelect = 0;
    int opcSelWindDir = 0;

    int statsSelected = 0; //0 = XTE & VMC, 1 = remaining & corrDist, 2=Perf, footer parameters

    //opcMgmSelect constants
    private static final int OPT_COORDINATES = 2;
    /**
     * These values are list rows: DIALOG_WPT's rows 0 to 4 map onto OPT_PROJECT_WPT, OPT_MAP_WPT,
     * OPT_COORDINATES, OPT_CUR_POS and OPT_PREV_WPT, which handleWptDialog and createWpt switch
     * on; OPT_START_WPT is row 6 of the wind dialog.
     */
    private static final int OPT_MAP_WPT = 1;
    private static final int OPT_CUR_POS = 3;
    private static final int OPT_PREV_WPT = 4;
    private static final int OPT_START_WPT = 6;

    //opcDestSelect constants
    private static final int OPT_BOAT_WPT = 2;
    /**
     * OPT_BOAT_WPT to OPT_WPT_START are rows 2 to 5 of the DIALOG_WIND_DIR list that
     * handleSelWindDirDialog switches on; OPT_PROJECT_WPT is instead a createWpt option.
     */
    private static final int OPT_PROJECT_WPT = 0;
    private static final int OPT_WPT_BOAT = 3;
    private static final int OPT_WPT1_WPT2 = 4;
    private static final int OPT_WPT_START = 5;


    //opSelWindDir constants
    private static final int OPT_WIND_BEARING = 0;
    /**
     * Rows 0 and 1 of the wind-direction list: manual bearing and cancel.
     */
    private static final int OPT_CANCEL_WIND = 1;


    /**
     * Ids for showDialog; onCreateDialog builds each one the first time, and Android reuses the
     * built dialog on later showDialog calls with the same id.
     */
    private static final int DIALOG_WPT = 0; //Delete or Edit Waypoint
    private static final int DIALOG_SAVE = 4; //Just saved waypoints question
    private static final int DIALOG_NEW_DEST = 3;//New Destination
    private static final int DIALOG_PREV_WPT = 5; //Create previous waypoint
    private static final int DIALOG_DELETE = 6; //Delete all waypoints
    private static final int DIALOG_WIND_DIR = 7;

    /**
     * Waypoint index chosen for navigation: createWpt sets it to the index of each new waypoint
     * and the list dialogs set it to the tapped row; DEST_WPT_EV and createWpt(OPT_PREV_WPT) read
     * it.
     */
    int wptNumber = -1; //Waypoint selected, taken from WptOverlay

	/**
	 * Rows picked in the first and second steps of selWptDialog; reset to {0, 1} after each finish
	 * or cancel so they match the rows the lists preselect.
	 */
	int [] dialogWptNumber= { 0, 1 }; //Waypoint selected, for dialog

    public ImageView buttonWindStatus;

	/**
	 * Default KPI choices; onCreate overwrites every slot of the three arrays from
	 * SharedPreferenceManager.
	 */
	int [] KPISelected={13,0,3,14,22};
	int [] mapKPISelected={13,2,15,14,9,10};
	int [] lctKPISelected={15,1,12,13};

	int mapKPIFontSize = 24;

    //Day & Night mode
    public ImageView buttonMapConnection;
    public ImageView buttonMapConnectionRefresh;
    public ImageView buttonMapRotation;
    boolean nightMode = false;

    Location myLoc; //Current location, compared with last location to save speed

    //Information used for proximity alerts
    double newLatitude, newLongitude, newBearing, newDistance; //Destination Waypoint Coords and Global

    MyLocationOverlay myLocationOverlay;
    MovingWptOverlay myMovingWptOverlay;

    // Previous BG Color - to change color based on XTE
    int prevPositionIcon;

    /**
     * Built in onCreate from the proximity preferences; businessLogicOnLocationChange feeds it the
     * distance to the current waypoint and DEST_WPT_EV resets it.
     */
    ProximityAlerts mProxAlert; //Controls proximity alerts

    public MapViewController mMapViewController;

    /**
     * Loop thread and its flag: startThread sets running before starting myThread, stopThread
     * clears it and joins.
     */
    Thread myThread;
    boolean running;

    private static final int WPT = 0;
    private static final int LEG = 1;
    private static final int TRK = 2;
    private static final int RTE = 3;

    /**
     * Display size in pixels read in onCreate and passed to MapViewController.
     */
    int screenWidth, screenHeight;

    /**
     * unitsType value that selects metres for the start-line distance; any other value shows
     * nautical miles.
     */
    private static final int METERS = 1;

    /**
     * Values compared with raceChrono.getCurrentStatus().
     */
    public static int STOPPED = 0;
    public static int RUNNING = 1;
	/**
	 * Time of the last touch-down, measured against Constants.MILLIS_LONGCLICK on release.
	 */
	public long clickStart				= System.currentTimeMillis();


    /**
     * Created and started on each touch-down and stopped on each release.
     */
    public VibrateAfterPeriod mVAP;


    private Button buttonWaypoint;
    private Button buttonTgt;
    private Button buttonRoute;
    private Button buttonPref;
    private Button buttonAdmin;
    private Button buttonWindDir;
    protected Button buttonBarOn;
    private Button buttonKPIInfo;
    private Button buttonKPIInfoOff;
    private LinearLayout buttonBar;
    protected RelativeLayout cronoButtonBar; //Crono or Back buttons, bottom Right
    private Button buttonCancelMenu;
    private Button buttonWaypointHere;
    private Button buttonAdminWaypoint;
    private Button buttonTrack;
    private Button buttonProfile;
    private Button buttonImportTrack;
    private Button buttonCronoStart;
    private Button buttonCronoSync;
    private Button buttonCronoMinMinus;
    private Button buttonCronoMinPlus;
    private Button buttonBoatLocation;
    private Button buttonZoomPlus;
    private Button buttonZoomMinus;
    private Button buttonMap;
    private Button buttonLock;
    private Button buttonHelp;
    private Button buttonDownloadMap;




    private ImageView btMas;
    private ImageView btMenos;

    private ImageView btSpeedPlus;
    private ImageView btSpeedMinus;
    private Button btOkMap;
    private Button btCancelMap;


    /**
     * True while onCreate restores saved navigation; handler skips the metrics refresh meanwhile.
     */
    private boolean loadingTrack;

    public TextView tvActionBar;

    private RelativeLayout buttonBarCreateWpt;

    private AudioManager audio;

    //Variables related to TTL regarding simulation
    boolean prevSimulationState; //Used for ttl simulation
    /**
     * Simulation settings as they were before the preferences screen opened, compared on return to
     * detect changes.
     */
    float prevSimulationLat;
    float prevSimulationLon;
	/**
	 * Fake GPS status read instead of geoUpdateHandler's while simulation is on; startSimulation
	 * replaces it and simulationUpdateHandler refreshes it on each tick.
	 */
	private GPSStatus mGPSStatusSimulation	= new GPSStatus();

    /**
     * The handler times the double press on back. lastTimeBackPressed and lastTimeLockPressed hold
     * the times of the earlier press, used to spot the second one.
     */
	// Periodic update of navigation data and display
	Handler handler = new Handler() { //Used for screen lock when double click back to start GPS and Compass
    
		// Runs once per tick on the main thread: picks the real or simulated GPS status, performs
		// each periodic task whose timer has expired, manages the chrono and compass, and ends
		// with one repaint. Until the chosen status is initiated nothing happens, not even the
		// repaint.
		public void handleMessage(Message msg) {
    		GPSStatus mGPS;

    		// The simulated fix is built first so the status read below is the fresh one.
    		if(simulationOn) {
    			simulationUpdateHandler();
    			mGPS=mGPSStatusSimulation;
    		} else {
    			mGPS=geoUpdateHandler.getGPSStatus();
    		}
    		
    		if(!mGPS.isInitiated()) return;
    		
            // After Constants.MAX_GPS_CHANGE_MILLIS without a good reading the boat is marked
            // unlocalized; further down that also zeroes its speed unless simulation is on.
            if(System.currentTimeMillis() - mGPS.getLastLectureOKMillis() >Constants.MAX_GPS_CHANGE_MILLIS){
            	myBoat.setLocalized(false);
            }
            
            // Update KPI Metrics
    		if ((lastTrkMetricsUpdate + Constants.UPDATE_KPI_PERIOD_MILLIS < System.currentTimeMillis())&& !isLoadingTrack()){
    			// Stamped before the work so the next tick does not run it again; the whole block
    			// is skipped while loadingTrack is true.
    			lastTrkMetricsUpdate = System.currentTimeMillis();
    			mTrackMgr.updateMetricsCurrentTrack(myBoat, mGPS);
    			mDisplayManager.updateSatelliteStatus(mGPS);
    		}
    		
            // Manage Track Update according to GIU refresh period
    		if (getPreferenceShowTrack() && lastTrkUpdate + (getPreferenceTrackInterval()*1000) < System.currentTimeMillis() && myBoat.isLocalized()){
    			// Runs every trackInterval seconds, for example every 3000 ms with auto interval
    			// at a speed of 5, and only while the boat has a fix. 0 and 180 are what the boat
    			// keeps when there is no destination or the calculation throws.
    			float mVmg=0f;
    			float mDev=180;
    			lastTrkUpdate = System.currentTimeMillis();
    			// The unbraced if guards the whole try, so VMG and deviance are only computed
    			// toward an existing current waypoint.
    			if (getCurrentWpt() >=0)
    			try {
    				mVmg=myCalcs.getCurrentVMG(myBoat, mTrackMgr, myWpt.get(getCurrentWpt()), getPreferenceTrackAutoSaveInterval());
    				mDev=180;
    				// Deviance needs the last leg; with no legs it stays 180.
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
    			// The session track is initialized lazily on the first track update.
    			if(!mTrackMgr.isInitialzed()){
    				mTrackMgr.initialize();
    			}
    		}
    		
    		// chrono management
    		if (raceChrono.getCurrentStatus()==STOPPED ){ 
	    		 // First tick after the countdown stopped: the buttons return to Start and Reset,
	    		 // the spoken-report timer restarts, and either the stored route starts
	    		 // (routeStartAfterTTL on and the route has waypoints) or navigation stops.
	    		 if (chronoRunning){
	    			 chronoRunning = !chronoRunning;
	    			 buttonCronoStart.setText("Start");
	    			 buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_start_chrono), null, null, null);
	    			 buttonCronoSync.setText("Reset");
	    			 buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_reset_chrono), null, null, null);
	    			 myNotifications.setLastNotificationTime(System.currentTimeMillis());
	    			 
	    			 if (TheFastTrackActivity.this.getPreferenceStartRouteAfterTTL() && (mRouteMgr.size()>0)){
	    				 startRoute();
	    			 } else {
	    				 simpleStateMachine(STOP_NAV_EV);
	    			 }
	    		 }
	    		 // periodic navigation info notification
	    		 
	    		 if (getPreferenceTTSOn() && (System.currentTimeMillis() - myNotifications.getLastNotificationTime() > notificationCycle)){
	    			 // Spoken report every notificationCycle ms while the chrono is stopped; the
	    			 // current waypoint is passed as null when there is none.
	    			 myNotifications.handleNavigationInfo(myView.queryStackLeg(2), myView.queryStackLeg(1), getCurrentWpt()>=0?myWpt.get(getCurrentWpt()):null, 
	    				 											myBoat, getPreferenceUnitsType(), TheFastTrackActivity.this );
	    		 }
    		} else { // Race Stage is RUNNING
    			// While the countdown runs, chrono notifications with the remaining millis take
    			// the place of navigation reports.
    			if (getPreferenceNotificationsOn()){
    				myNotifications.handleChronoNotification(raceChrono.getLeftMillis(), TheFastTrackActivity.this.getPreferenceTTSOn());
    			}
    		}
    		
    		// Records that the chrono runs, arming the one-time stop handling above.
    		if(raceChrono.getCurrentStatus() ==RUNNING && !chronoRunning ){
    			chronoRunning = !chronoRunning;
    		}
    		
    		// Start Line information
    		if (myStartLine!=null && mapOn) {
    			// The start-line texts only appear on the map window: distance, the chrono while
    			// it runs, and time to line.
    			tvTTL1.setTextColor(Color.BLACK);
    			// Metric units show whole metres; otherwise metres / 1852 with three decimals, so
    			// 926 m shows as 0.500 NM.
    			if (TheFastTrackActivity.this.getPreferenceUnitsType()==METERS){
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
    			
    			// Values of -999 or less mean no difference is available, leaving the text black
    			// with no bracket; negatives show in red, zero or more in green.
    			int secsDif =myView.calculateDifToLine();
    			// getTimeToLine holds whole seconds, multiplied by 1000 for formatMillis.
    			String strTimeToLine = TheFastTrackActivity.this.getResources().getString(R.string.st_time_to_line) + " "
    									+ String.valueOf(myView.formatMillis((long) myStartLine.getTimeToLine()*1000)); 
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
    			
    		
    		// Autosave period in minutes converted to millis: 5 gives 300000.
    		if(getPreferenceAutoSave() && (lastTrkAutoSave + (getPreferenceTrackAutoSaveInterval()*60*1000) < System.currentTimeMillis())) {
    				lastTrkAutoSave = System.currentTimeMillis();
    				autosaveNavigation();
    		}
    		
    		// GPS enable, disable or simulation
    		
    		if(!myBoat.isLocalized() && ! getPreferenceSimulationOn()){
    			// Without a fix the speed drops to 0 unless the simulation preference is on, so
    			// the compass check below sees a stopped boat.
    			myBoat.setSpeed(0f);
    		}
    		
    		// Below 0.1 the compass starts unless it is already active or reports KO; at higher
    		// speeds it is stopped unless the user turned it on through changeCompassStatus.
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

    protected MapKPIManager mapKPIManager;

	/**
	 * Built with this when the activity object is constructed; its init() only runs in onCreate
	 * after setLayoutElements.
	 */
	public DisplayManager mDisplayManager	= new DisplayManager(this);
    protected View buttonBarShadow;

    private int discardedPts;
    private TextView tvTTL1;
    private TextView tvTTL2;
    private TextView tvTTL3;
    protected Button buttonLeftArrow;
    protected Button buttonRightArrow;

	/**
	 * Set to STATUS_MOVE or STATUS_STOP on each fix by comparing speed with
	 * Constants.MIN_MOV_SPEED.
	 */
	public DestinationManager mDestMgr = new DestinationManager();

    /**
     * True when the user turned the compass on, which keeps the speed check in handler from
     * stopping it.
     */
    private boolean userStartCompass;

    private TheFastTrackNotifications myNotifications;

    private Compass mCompass;

    /**
     * Rows checked in a list dialog; WPT_DELETED_EV and validateTTLWpts read it, so it must be set
     * before either runs.
     */
    SparseBooleanArray checked;


    /**
     * Time of the first back press; a second within 4000 ms exits.
     */
    long lastTimeBackPressed;
    /**
     * Time of the first lock press; a second within 1500 ms unlocks the screen.
     */
    long lastTimeLockPressed;

	/**
	 * -1 until onCreate loads the saved line-chart view types.
	 */
	private int lctViewType					= -1;
	private int lctViewTypeDestination		= -1;

	Button.OnClickListener buttonWaypointListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Set the default waypoint name
			selWptDefaultName = (getWptDefaultName(myWpt.size()-1, myWpt));
			// The default name offered is one past the current count, as getWptDefaultName
			// computes from the last index.
			myDialogManager.showDialog(Constants.DIALOG_MENU_WPT);
		}
	};
	
	Button.OnClickListener buttonTgtListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_SEL_DEST);
		}
	};
	
	Button.OnClickListener buttonRouteListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_ADMIN_RTE);
			hideButtonBar();
		}
	};
	
	Button.OnClickListener buttonAdminListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_GRL_ADMIN);
		}
	};
	
	/**
	 * The preferences screen opens for a result so onActivityResult can reapply every changed
	 * setting.
	 */
	Button.OnClickListener buttonPrefListener = new Button.OnClickListener() {
		public void onClick(View v) {
			try{
  		  	 /* CAll Preference activity  */
               Intent i = new Intent(TheFastTrackActivity.this, TheFastTrackPreferences.class);
                startActivityForResult(i, Constants.PREFERENCES_REQUEST_CODE);
			} catch (Exception e) {
				Toast.makeText(myContext, "Error opening preferences", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Button.OnClickListener buttonWindDirListener = new Button.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_WIND_DIR);
		}
	};
	
	/**
	 * Toggles the button bar, but does nothing while the screen is locked.
	 */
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
			// Name and default are equal, so updateOriginalName keeps the waypoint marked as
			// default-named and a later renumbering can rename it.
			selWptDefaultName = selWptName;
			// handleWptDialog also sets opcSelect to OPT_CUR_POS, so the WPT_CLICK_EV fired by
			// optCurPos builds the waypoint at the boat.
			handleWptDialog(OPT_CUR_POS);
			hideButtonBar();
		}
	};
	Button.OnClickListener buttonAdminWaypointListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_ADMIN_WPT);
		}
	};
	
	Button.OnClickListener buttonTrackListener = new Button.OnClickListener() {
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_ADMIN_TRK);
		}
	};
	
	Button.OnClickListener buttonProfileListener = new Button.OnClickListener() {
		public void onClick(View v) {
			mProfileManager.showProfileAlert(TheFastTrackActivity.this, myContext);
		}
	};
	
	/**
	 * Cycles right ZOOM → MAP → LCT → ZOOM; a locked screen ignores it.
	 */
	Button.OnClickListener buttonRightArrowListener = new Button.OnClickListener() {
		public void onClick(View v) { // Move to the right and show MAP
			
			if (!myView.isScreenLocked()) {
				switch (getWindowIndex()) {
				case INDEX_ZOOM:
					// Repaints with the map flag false before the map turns on.
					myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, 
							mTrackMgr.getMyTrkPtList(),myStartLine, myLoc, raceChrono, false, zoomOn) ;
					activateMap(false);
					setWindowIndex(getWindowIndex() + 1);
					cronoButtonBar.setVisibility(View.INVISIBLE);
					break;
	
				// Leaving the map hides the chrono bar before the line chart starts.
				case INDEX_MAP:
					desactivateMap();
					zoomOn = false;
					cronoButtonBar.setVisibility(View.INVISIBLE);
					setWindowIndex(getWindowIndex() + 1);
					mDisplayManager.startLCT();
					break;
					
				case INDEX_LCT:
					zoomOn = true;
					setWindowIndex(INDEX_ZOOM);
					mDisplayManager.startZoom();
					break;
				}
			}
		}
	};
	
	/**
	 * Cycles left ZOOM → LCT → MAP → ZOOM, the reverse of the right arrow.
	 */
	Button.OnClickListener buttonLeftArrowListener = new Button.OnClickListener() {
		public void onClick(View v) { // Move to the left and show ZOOM
			
			if (!myView.isScreenLocked())
				switch (getWindowIndex()) {
				case INDEX_ZOOM:
					zoomOn = false;
					cronoButtonBar.setVisibility(View.INVISIBLE);
					setWindowIndex(INDEX_LCT);
					mDisplayManager.startLCT();
					break;
	
				case INDEX_MAP:
					desactivateMap();
					zoomOn = true;
					setWindowIndex(getWindowIndex() - 1);
					mDisplayManager.startZoom();
					break;
					
				case INDEX_LCT:
					myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, 
							mTrackMgr.getMyTrkPtList(),myStartLine, myLoc, raceChrono, false, zoomOn) ;
					activateMap(false);
					setWindowIndex(getWindowIndex() - 1);
					break;
				}
		}
	};
	
	/**
	 * Takes the pin's final position as the new waypoint, removes the pin and location overlays,
	 * restores the map state saved in prevMapOn and fires WPT_CLICK_EV, which builds with
	 * opcSelect.
	 */
	Button.OnClickListener btOkMapListener = new Button.OnClickListener() {
		public void onClick(View v) {
			newLatitude = myMovingWptOverlay.getLatitudeSelect();
			newLongitude = myMovingWptOverlay.getLongitudeSelect();
			myMovingWptOverlay.removeWptMapSelect();
			myMapView.getOverlays().remove(myMovingWptOverlay);
			myMapView.getOverlays().remove(myLocationOverlay);
			if (!prevMapOn) // Restore map previous status if it was Off
				desactivateMap();
			else
				activateMap(false);
			buttonBarCreateWpt.setVisibility(View.GONE);
			simpleStateMachine(WPT_CLICK_EV);
		}
	};
	
	/**
	 * Same cleanup as OK, but no waypoint is created.
	 */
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
					// A new chrono starting from the millis left resumes the countdown where it
					// stopped.
					raceChrono = new MyChronometer(raceChrono.getLeftMillis(), 100L);
					raceChrono.startChrono();
					buttonCronoStart.setText("Stop");
					buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_stop_chrono), null, null, null);
					buttonCronoSync.setText("Sync");
					buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_sync_chrono), null, null, null);
				} else {
					// Stopping keeps the remaining time, which the next Start builds from.
					raceChrono.stopChrono();
					
					buttonCronoStart.setText("Start");
					buttonCronoStart.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_start_chrono), null, null, null);
					buttonCronoSync.setText("Reset");
					buttonCronoSync.setCompoundDrawablesWithIntrinsicBounds(TheFastTrackActivity.this.getResources().getDrawable(R.drawable.st_bt_reset_chrono), null, null, null);
					
				}
		}
	};
	
	/**
	 * When stopped, resets the countdown to the whole minutes of its total; when running, rounds
	 * the time left to the nearest minute and restarts: 3:20 left becomes 3:00 and 3:45 becomes
	 * 4:00, while 0:20 is untouched because its minutes are 0 and its seconds below 30.
	 */
	Button.OnClickListener buttonCronoSyncListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				// sync or sets chrono
				if (raceChrono.getCurrentStatus() == STOPPED) {
					// Integer division drops the seconds, so a total of 4:37 becomes 4:00.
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
	
	/**
	 * Adds one minute: a running chrono is stopped, rebuilt with the extra minute and restarted, a
	 * stopped one is only rebuilt.
	 */
	Button.OnClickListener buttonCronoMinPlusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			
			if (!myView.isScreenLocked())
				if (raceChrono.getCurrentStatus()==RUNNING) {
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
			
			// Only when at least one whole minute is left, so subtracting never goes below zero;
			// at 0:40 the press is ignored.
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
			// Manual speed change in steps of 0.1; in simulation this speed drives the projected
			// position.
			if (!myView.isScreenLocked())
				myBoat.setSpeed(myBoat.getSpeed() + 0.1f);
		}
	};
	
	Button.OnClickListener btSpeedMinusListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Only above 0.1, so the speed is never lowered past that step.
			if (!myView.isScreenLocked() && myBoat.getSpeed()>0.1f)
				myBoat.setSpeed(myBoat.getSpeed() - 0.1f);
		}
	};
	
	Button.OnClickListener buttonBoatLocationListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				// Clearing mapMoved makes later fixes recenter the map again.
				setMapMoved(false);
				centerBoatOnMap();
			}
		}
	};
	
	
	
	Button.OnClickListener buttonMapRotationListener = new Button.OnClickListener() {
		public void onClick(View v) {
			
			// ROTATE and ROTATE_BY_USER switch to FIX_NORTH, FIX_NORTH switches to ROTATE; any
			// other status leaves the setting as it is.
			switch(mRotationManager.getRotationStatus()){
			
			case RotationManager.ROTATION_STATUS_ROTATE:
				mRotationManager.setCurSessionPref(RotationManager.ROTATION_STATUS_ROTATE_FIX_NORTH);
				break;
			case RotationManager.ROTATION_STATUS_ROTATE_FIX_NORTH:
				mRotationManager.setCurSessionPref(RotationManager.ROTATION_STATUS_ROTATE);
				break;
			case RotationManager.ROTATION_STATUS_ROTATE_BY_USER:
				mRotationManager.setCurSessionPref(RotationManager.ROTATION_STATUS_ROTATE_FIX_NORTH);
				break;
			}
			
			// apply the new rotation setting and refresh the map and its button
		
			setMapMoved(true);
			// mapMoved is set first so the next fix does not recenter; orientateMap turns north up
			// only in the map window under FIX_NORTH.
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
				// No upper bound is checked here, while the minus button stops at zoom level 0.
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
	
	/**
	 * Turns a press held past Constants.MILLIS_LONGCLICK without moving into the long-press
	 * waypoint dialog. Returns true, consuming the event, only while the screen is locked;
	 * otherwise false, so the map still pans and zooms.
	 */
	View.OnTouchListener mapTouchListener= new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean hayQueParar=false;

			// touches on a locked screen only highlight the lock button
			if (myView.isScreenLocked()){
				// On a locked screen the lock button turns red while pressed and white on release.
				if (event.getAction() == MotionEvent.ACTION_UP){
					mDisplayManager.setLockScreenBtColor(Color.WHITE);
		    	} else {
		    		mDisplayManager.setLockScreenBtColor(Color.RED);
		    	}
				hayQueParar = true; 
			} else {
				// Any touch on an unlocked map stops auto-centering.
				setMapMoved(true);
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (myView.isScreenLocked()){
						hayQueParar = true; 
						mDisplayManager.setLockScreenBtColor(Color.RED);
					} else {
						// Touch-down arms the long press, records position and time, and starts a
						// vibration thread.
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
						// Movement is measured as a percentage of the view size: on a
						// 480-pixel-wide view, 48 pixels is 10 percent.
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
			    		// The press counts as long only if it outlasted the threshold and was not
			    		// cancelled by moving; the pixel position converts to a GeoPoint in
			    		// microdegrees, divided by 1,000,000 for degrees.
			    		if (System.currentTimeMillis() - clickStart > Constants.MILLIS_LONGCLICK && mGS.longClick_isClicked){
				        	float curX =  event.getX();
							float curY =  event.getY();
							clickStart =System.currentTimeMillis();			    		
				        	GeoPoint pt = myMapView.getProjection().fromPixels((int)curX, (int)curY);
			    			myDialogManager.showDialogLongClick(new Waypoint(pt.getLatitudeE6()/1000000.0, pt.getLongitudeE6()/1000000.0));
			    			Log.d("TFT", "LongTouchPress X,Y: " + pt.getLatitudeE6() + "," + pt.getLongitudeE6());
			    		}
			    		// Every release stops the vibration thread, whether or not a long press
			    		// fired.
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
				myDialogManager.showDialog(Constants.DIALOG_MAP_SELECT);
			}
		}
	};
	
	Button.OnClickListener buttonDownloadMapListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			myDialogManager.showDialog(Constants.DIALOG_DOWNLOAD_MAP_TYPE);		
		}
	};
	
	Button.OnClickListener buttonLockListener = new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Two presses within 1500 ms unlock; the first one only shows a hint.
			if (lastTimeLockPressed+1500 > System.currentTimeMillis()){
				mDisplayManager.lockScreen(View.GONE); 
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
				// The KPI panel and the button bar are not shown together.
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
			
			// Shares the full KPI report text through an intent built by ShareManager.
			startActivity(ShareManager.createShareIntent(myKPIMgr.getFullReport()));
		}
	};
	
	Button.OnClickListener btMasListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!myView.isScreenLocked()) {
				// Manual bearing changes of 2 degrees each go through
				// FuncionesNauticas.AjustaRumbo; in simulation they steer the projected track.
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
    View.OnClickListener buttonStatsListener;
    View.OnClickListener buttonImportTrackListener;

	/**
	 * Builds the stats and import-track listeners, which setLayoutElements attaches.
	 */
	public TheFastTrackActivity() {
		buttonStatsListener = new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// run Stats
				if((mTrackMgr.getTrackSize() - myTrkPtListIndex)>0){
					// Charts the session track only if it has points past myTrkPtListIndex, so a
					// track restored from the previous session alone gives the no-track message.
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
				myDialogManager.showDialog(Constants.DIALOG_ADMIN_LOADED_TRK);
			}
		};
	}
    /**
     * Required by MapActivity; no route is drawn on the Google map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    protected boolean isLocationDisplayed() {
        return true;
    }
	
	/**
	 * Order matters: preferences load before the boat smoothing reads them, setLayoutElements
	 * binds views before anything touches them, SharedPreferenceManager loads before the KPI
	 * arrays, profile and cartography, and the map controller exists before a custom map loads.
	 * Saved navigation is restored only when not simulating.
	 */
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
	    // Two smoothing windows in seconds, for speed and for VMG.
	    myBoat.setNumSmoothSeconds(new int[]{getPreferenceSmoothSeconds(),getPreferenceSmoothVMGSeconds()});
	    	   		
			//Layout elements
			setLayoutElements(); 

			//DisplayMetrics
			mDisplayManager.init();
			
			
			//Data		
			setCurrentWpt(-1);
			mGS=new TheFastTrackGlobalState();
			
			
			mSharedPreferenceManager = new SharedPreferenceManager(getBaseContext(), this);
		
			// Stored values are read here because the KPI arrays, profile, view types and
			// cartography below depend on them.
			mSharedPreferenceManager.loadValues();

			mProfileManager=new ProfileManager(mSharedPreferenceManager.profile);
			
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
           // handler reads and resets its last-notification time on every tick.
           myNotifications=new TheFastTrackNotifications(getApplicationContext(), preferences);

           //Screen keep on option
          if (getPreferenceKeepOn()) { 
          	// Keeps both the main view and the map view awake when keepOn is set; a failure only
          	// shows a toast.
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
		  // The app opens in the zoom window.
		  mDisplayManager.updateZoomKPI();
		  // stopSimulation also registers for GPS updates; onResume registers again when not
		  // simulating.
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
			// A partial wake lock keeps the CPU running; onDestroy releases it.
			acquireWakeLock();
		  } catch (Exception e) {
			  Log.d("TFT", "TFT Activity. onCreate "+e.getMessage());
		  }
		  // Snapshot for onActivityResult to detect simulation and pointer changes.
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
		// A saved custom map is reloaded; if that throws, cartography falls back to OSM and the
		// next check sets the OSM view.
		if (mSharedPreferenceManager.mapCartography==Constants.MAP_CUSTOM) {
			try {
				//Load Custom Map
				performCustomMapLoad(mSharedPreferenceManager.lastCustomMap);
				mMapViewController.setCurrentMapViewType(Constants.MAP_OSM);          
			} catch (Exception e) {
				Log.d("TFT", "TheFastTrackActivity. onCreate. Error loading custom map "+mSharedPreferenceManager.lastCustomMap +" exception: "+e.getMessage());
				mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
			}
		}
		if (mSharedPreferenceManager.mapCartography==Constants.MAP_OSM) {
			mMapViewController.setCurrentMapViewType(Constants.MAP_OSM);          
		}

		
		 // Marks the restore so handler skips metric updates until it ends.
		 setLoadingTrack(true);
			if (!simulationOn) {
				// onKeyDown's double-back exit stores exitOk true and each start stores false
				// below, so after any other ending it is false here; with recovery and autosave
				// on, the backup then loads in full, track included.
				if (!mSharedPreferenceManager.exitOk && getPreferenceRecoverBkp() && getPreferenceAutoSave()) {
					myDialogManager.showDialog(Constants.DIALOG_AUTOLOAD_TRK);						
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_RecoverBkp) , Toast.LENGTH_LONG).show(); 
					autoloadNavigation(true);
				}
				else{
						//First Init, Load last Boat position
					if (getPreferenceInitValues()) {
						// With initValues on, position, waypoints and route load, and the track
						// only if initValuesTrack is on.
						autoloadNavigation(false);
					}
					else {
						myBoat.setLatitude(mSharedPreferenceManager.getBoatLatitude());
					}
					myBoat.setLongitude(mSharedPreferenceManager.getBoatLongitude());
				}

			}
            setLoadingTrack(false);    
            
            
            //Preferences
        	mRotationManager=new RotationManager(this, getPreferenceMapOrientation());
        	
        	
        	// Written as false now, so only the clean exit, which sets it true, avoids the
        	// recovery prompt next time.
        	mSharedPreferenceManager.exitOk = false;
        	mSharedPreferenceManager.saveValues();
           // Shows the news screen when the stored release number is older than the current one.
           if (mSharedPreferenceManager.startNewsRelease<Constants.CURRENT_RELEASE) {            
        	 mDisplayManager.showStartNews();         
       	    }

           // Counts this start against the request dialog plan.
           donateRequest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!simulationOn) {
			// GPS updates are requested again on each resume unless simulating.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		}
		// The loop keeps running while paused, so a resume starts it only when it is not running.
		startThread();
	}
	@Override
	protected void onRestart() {
		// GPS updates are asked for again and the loop is started if it is not running, as in
		// onResume().
		super.onRestart();
		if (!simulationOn) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		}
		startThread();
	}
	@Override
	protected void onPause() {
	    // Nothing stops on pause: the loop and GPS updates keep running while the wake lock from
	    // onCreate keeps the CPU on.
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Teardown: stop GPS, stop the loop and wait for it, then release the wake lock.
		locationManager.removeUpdates(geoUpdateHandler);
		stopThread();
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream with the system volume UI. Back closes the button
        // bar, else the KPI panel, else asks for a second press and exits on it. Other keys return
        // false for the default handling.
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
	        		if (lastTimeBackPressed + 4000> System.currentTimeMillis()) {
	        			// A clean exit saves exitOk, autosaves, then marketEvaluation either shows
	        			// its dialog or finishes the activity.
	        			mSharedPreferenceManager.exitOk = true;
		            	mSharedPreferenceManager.saveValues();
		        		autosaveNavigation();
		        		marketEvaluation();
	        		} else {
	        			lastTimeBackPressed=System.currentTimeMillis();
	        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_exit_confirm) , Toast.LENGTH_SHORT).show();        			
	        		}        
	        	}

        	  // Back is always consumed, so the activity never closes on a single press.
        	  handled=true;
	        	break;
	     }
        return handled;
	 }
		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Each request code is checked on its own; the file pickers return the chosen path in the
		// intent's action string.
		if (requestCode==Constants.PREFERENCES_REQUEST_CODE) {
	            	// Keep-on is reapplied both ways so turning it off takes effect.
	            	if (getPreferenceKeepOn()) { 
	    	        	myView.setKeepScreenOn(true);
	    	        	myMapView.setKeepScreenOn(true);
	            	}
	            	else {
	    	        	myView.setKeepScreenOn(false);
	    	        	myMapView.setKeepScreenOn(false);
	            	}
	            				
            	// Turning leg generation off throws away the existing legs.
            	if (!getPreferenceGenerateLegs() && myLegList.size()>0 ) {
            		myLegList.clear();
            	}
            	//Simulation changed
            	if (prevSimulationState!=getPreferenceSimulationOn()) {
            		// Switching simulation on or off offers to empty a non-empty track, then
            		// stores the new state.
            		if (getPreferenceSimulationOn()) {
            			startSimulation();
            		}
            		else {
            			stopSimulation();
            		}
            	    if (mTrackMgr.getTrackSize()>0) {
            		   myDialogManager.showDialog(Constants.DIALOG_EMPTY_TRK);	   
            	    }
            		prevSimulationState=getPreferenceSimulationOn();
            	}
            	else
            		if ((prevSimulationLat!=getPreferenceSimulationLat()|| prevSimulationLon!=getPreferenceSimulationLon()) && getPreferenceSimulationOn()) {
                		// Same simulation mode with new coordinates: the boat jumps there and the
                		// view animates to it.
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
            		if (getWindowIndex()==INDEX_MAP  
            			&& mMapViewController.getCurrentMapViewType()==Constants.MAP_OSM
            			&& mMapViewController.mMapBitmapsOverlayOSM!=null) {
                		// The OSM overlay is only refreshed in the map window with OSM shown and
                		// an overlay present.
                		mMapViewController.mMapBitmapsOverlayOSM.updateBoatBitmap();
            		}
                	prevPositionIcon=getPreferenceMapPositionIcon();
            	}                	
            	// Reapplies the remaining settings: TTS period, route arrival distance, proximity
            	// alerts, tile cache, map rotation and smoothing windows.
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
		if (requestCode==Constants.EXPLORER_REQUEST_CODE) {
				if (resultCode==RESULT_CANCELED) {
					Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
				} 
				else if(data!=null) {		
						// Let's read the response
					FileManager myFM= new FileManager(myContext, data.getAction(), myView);
					// Loaded waypoints go into myWpt; the view is only refreshed when some were
					// found.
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
		if (requestCode==Constants.EXPLORER_REQUEST_CODE_RTE) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) {			
				// Let's read the response
				FileManager myFM= new FileManager(myContext, data.getAction(), myView);
				List<Integer> wptList=new ArrayList<Integer>();
				// Route waypoints load with their route order in wptList, the old route is dropped
				// and a new one built, then the user is asked to start it.
				int numWpt=myFM.loadRteWptFile(myWpt, wptList, myBoat, true);
				if (numWpt>0) {
					Toast.makeText(getApplicationContext(), 
						numWpt+getResources().getString(R.string.st_num_rte_wpt_found) , Toast.LENGTH_LONG).show();
					mRouteMgr.deleteRoute();
					createRouteManager(wptList);
					//Autorouting
					myDialogManager.showDialog(Constants.DIALOG_RTE_START);
										
				}
					// The waypoint count is toasted and the view refreshed as well.
					if (numWpt>0) {
						Toast.makeText(getApplicationContext(), 
							numWpt+getResources().getString(R.string.st_num_wpt_found) , Toast.LENGTH_LONG).show();
						myView.updatePosition(myBoat,myWpt, getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
						myView.updateWptItimizedOverlay(myWpt);
				}
					else 
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_wpt_found) , Toast.LENGTH_LONG).show(); 
		}}
		if (requestCode==Constants.EXPLORER_REQUEST_CODE_TRK) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{	
		    	// Let's read the response
				if (mLoadedTracksMgr.size()>=1) {
					// Only one loaded track is kept: the one at index 0 is removed first, and its
					// start overlay too when removeTrackManager returns 0.
					if (mLoadedTracksMgr.removeTrackManager(0, this)==0) {
						myView.removeTrackStartOverLay(mLoadedTracksMgr, this);
					}
				}
		     	// false loads the file as a separate track rather than into the session track.
		     	performTrackLoad(data.getAction(), false);
			}
		}
		if (requestCode==Constants.EXPLORER_REQUEST_CODE_CUSTOM_MAP) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) {			
				// A custom map file becomes the current cartography; performCustomMapLoad reports
				// errors.
				performCustomMapLoad(data.getAction());		
			}
		}
		if (requestCode==Constants.EXPLORER_REQUEST_CODE_CALIBRATE_CUSTOM_MAP) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				mMapViewController.calibrateCustomMap(data.getAction());
				myDialogManager.showDialog(Constants.DIALOG_CUSTOM_MAP_CALIBRATION);
			}	
		}			
			if (requestCode==Constants.EXPLORER_REQUEST_CODE_OPEN_MAP) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				myDownloadMapManager.openMap(data.getAction());				
				// After opening a saved map the view switches to OSM with the custom map turned
				// off.
				mMapViewController.startOSM(false, -1);
				mMapViewController.disableCustomMap();
			}	
		}
		if (requestCode==Constants.EXPLORER_REQUEST_CODE_DOWNLOAD_MAP_DEST) {
			if (resultCode==RESULT_CANCELED) {
				Toast.makeText(this, "Cancel",Toast.LENGTH_LONG).show();
			} 
			else if(data!=null) 
			{			
				String filePath = data.getAction();
				int p=filePath.lastIndexOf("/");
				// Only the last path segment names the map: "/a/b/harbor" gives "harbor", and a
				// path without "/" is used as is.
				String mapName=p==-1?filePath:filePath.substring(p+1);
				SavedMapsUtils.MapInfo mi= SavedMapsUtils.loadSavedMapInfo(this, Constants.DOWNLOAD_MAPS_DIR+"/"+mapName);
				// Map source 3 is accepted together with OSM map type 4
				if (mi.getMapSource()==Constants.MAP_OSM && mSharedPreferenceManager.osmMapType==Constants.MAP_OSM_SEA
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
		// loop only ends at the next check. A running loop is not started twice.
		if (running) return;
		running=true;
		myThread=new Thread(this);
		myThread.start();
	}
	/**
	 * Clears the flag and waits for the loop to end, retrying the join if interrupted; the main
	 * thread can block up to one cycleInterval while the loop sleeps.
	 */
	public void stopThread() {
		running=false;
		boolean retry=true;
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
		// Posts one message per tick; the work runs on the main thread, so endTime only measures
		// posting and the sleep is nearly the full cycleInterval, about 4 ticks a second at 250
		// ms. A failed sleep is ignored and the loop goes on.
		while (running) {
			long startTime =System.currentTimeMillis();
			handler.sendMessage(handler.obtainMessage());
			long endTime=System.currentTimeMillis()-startTime;
			if (endTime<cycleInterval)
				try {
					Thread.sleep(cycleInterval-endTime);
				} catch (Exception e) {
				}
			}
		
	}

	
	/**
	 * Stops GPS updates and seeds the fake status at the simulation coordinates with an OK reading
	 * stamped now, then places the boat there at 4 m/s. The lastUpdate stamp makes the first
	 * projection cover only the time since now.
	 */
	private void startSimulation() {
		simulationOn=true;
		Location loc;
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
			myBoat.setSpeed((float)4.0);
			myBoat.setAltitude(2.3F);
			myBoat.setLastUpdate(System.currentTimeMillis());
	}
	/**
	 * Returns to GPS: speed 0, updates requested again, and the real status seeded with the
	 * position saved last session.
	 */
	private void stopSimulation() {
		simulationOn=false;
		mDisplayManager.stopSimulation();
		myBoat.setSpeed(0);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycleInterval/2, cycleMeters, geoUpdateHandler);
		geoUpdateHandler.initGPSStatus(lastSessionLocation());
	}
	
	// Genera una posicion simulada proyectando el barco desde su ultima posicion
	private void simulationUpdateHandler(){
		// Projects the boat along its bearing by speed times elapsed seconds: 4 m/s after 250 ms
		// moves 1 m. The fix carries curTime, which businessLogicOnLocationChange stores as
		// lastUpdate, so the next step measures from here.
		long curTime = System.currentTimeMillis();
		
		Location loc = new Location("dummy");
		loc.setSpeed(myBoat.getSpeed());
		loc.setBearing(myBoat.getBearing());
		loc.setLatitude(FuncionesNauticas.ProyectaLatidud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), myBoat.getSpeed()*(curTime-myBoat.getLastUpdate())/1000.0F));
		loc.setLongitude(FuncionesNauticas.ProyectaLongitud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), myBoat.getSpeed()*(curTime-myBoat.getLastUpdate())/1000.0F));
		loc.setAccuracy(2);
		loc.setTime(curTime);
		loc.setAltitude(2.3);

		mGPSStatusSimulation.setEnabled(true);
		mGPSStatusSimulation.setInitiated(true);
		mGPSStatusSimulation.setLastLocation(loc);
		mGPSStatusSimulation.setLastLectureMillis(System.currentTimeMillis());
		mGPSStatusSimulation.setLastLectureOKMillis(mGPSStatusSimulation.getLastLectureMillis());
		mGPSStatusSimulation.setStatus(GPSStatus.STATUS_OK);

		// Simulated fixes go through the same logic as real ones.
		businessLogicOnLocationChange(mGPSStatusSimulation);
	}

	/**
	 * Shared path for real and simulated fixes: copies the fix into myBoat and sets the move or
	 * stop status; with a fix it advances the route, sounds the proximity alarm and runs the state
	 * machine, TTL_EV in TTL_ST and GPS_FIXED_EV otherwise, then recenters the map unless the user
	 * moved it.
	 */
	public void businessLogicOnLocationChange(GPSStatus mGPS){
		Location location = mGPS.getLastLocation();
		myBoat.setLocalized(mGPS.isLocalized());
	
		myBoat.setLastUpdate(location.getTime());
		
		myBoat.setLatitude(location.getLatitude());
    	myBoat.setLongitude(location.getLongitude());
    	myBoat.setBearing(location.getBearing());
   		myBoat.setSpeed(location.getSpeed());	// m/seg
   		myBoat.setAltitude(location.getAltitude());

   		if (myBoat.getSpeed() > Constants.MIN_MOV_SPEED){
   			mDestMgr.setStatus(DestinationManager.STATUS_MOVE);
   		} else {
   			mDestMgr.setStatus(DestinationManager.STATUS_STOP);
   		}   			
   			
		if (myBoat.isLocalized()){
			// The route advances before the state machine so a new destination is in place when
			// GPS_FIXED_EV measures it.
			if (mRouteMgr.isRouteActive()){
				calculateNextWpt();
			}
			
			if (getCurrentWpt()>=0 && appState != TTL_ST){
				// The alarm gets the whole metres to the current waypoint; it stays silent in
				// TTL_ST.
				mProxAlert.soundAlarm((int)myBoat.getLocation().distanceTo(myWpt.get(getCurrentWpt()).getLocation()));
			}
			
			if (appState==TTL_ST){
				simpleStateMachine(TTL_EV);
			}else{
				simpleStateMachine(GPS_FIXED_EV);
			}
			
			if(mapOn){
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
	 * The boat position is always saved to preferences; the GPX backup with all four kinds
	 * (waypoints, legs, track, route) is written only when autosave is on.
	 */
	private void autosaveNavigation(){
		// save boat position
		mSharedPreferenceManager.setBoatLatitude(myBoat.getLatitude());
		mSharedPreferenceManager.setBoatLongitude(myBoat.getLongitude());
    	mSharedPreferenceManager.saveValues();

    	if (getPreferenceAutoSave()){
			// save nav data
	    	FileManager myFM = new FileManager(myContext, "TFT_AutoSave.GPX", myView);
			Boolean[] mFlags = new Boolean[]{true, true, true, true};
			myFM.saveFile(myWpt, myLegList, mTrackMgr.getMyTrkPtList(), mRouteMgr.wptList, mFlags, true);
	    }
	}

	/**
	 * Location from the saved boat position, stamped now, used to seed the real GPS status.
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
				
		// Restores from the full autosave file only if it exists; the boat position is restored
		// either way.
		FileManager myFM = new FileManager(myContext, Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME, myView);
		if (myFM.exists()){
			// Carga de WPT y RTE
			List<Integer> wptList = new ArrayList<Integer>();
			// Route waypoints load first, building a new route from their indexes; plain waypoints
			// then load from the same file.
			int numWpt = myFM.loadRteWptFile(this.myWpt, wptList, myBoat, true);
			if (numWpt>0) {
				Toast.makeText(getApplicationContext(), String.valueOf(numWpt) + getResources().getString(R.string.st_num_rte_wpt_found), Toast.LENGTH_LONG).show();
				mRouteMgr.deleteRoute();
				createRouteManager(wptList);	// carga el route manager		
			}
			
			numWpt = myFM.loadWptFile(this.myWpt, myBoat, true);
			if (numWpt>0) Toast.makeText(getApplicationContext(), String.valueOf(numWpt) + getResources().getString(R.string.st_num_wpt_found), Toast.LENGTH_LONG).show();		
			
			// Rehubica los elementos graficos
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			myView.updateWptItimizedOverlay(myWpt);			
			
			// Carga los tracks de acuerdo con las preferencias, o si se indica explicitamente
			if (getPreferenceInitValuesTrack() || _fullLoad){
				// Si el fichero es mayor de 500000 bytes se muestra un dialogo en lugar de cargarlo
				if (myFM.length()>500000){
					myDialogManager.showDialog(Constants.DIALOG_LARGE_INITIAL_LOAD);							
				} else {
					// true loads into the session track.
					performTrackLoad(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME, true);
				}
			}
		}
	}	

	/**
	 * Switches to OSM, then tries the custom map: result 0 records the file as lastCustomMap so
	 * onCreate reloads it, 2 and 3 show their calibration dialogs, anything else a toast.
	 * mapCartography is set to MAP_CUSTOM before the result is known.
	 */
	public void performCustomMapLoad(String _cmFileName){
		mMapViewController.startOSM(false, -1);
		mSharedPreferenceManager.mapCartography = Constants.MAP_CUSTOM;
		int retVal = mMapViewController.startCustomMap(_cmFileName);
		switch(retVal){
		case 0: 
			mSharedPreferenceManager.lastCustomMap=_cmFileName;
			break;
		case 2:
			myDialogManager.showDialog(Constants.DIALOG_CUSTOM_MAP_ERROR_CALIBRATION_FILE);
			break;
		case 3:
			myDialogManager.showDialog(Constants.DIALOG_CUSTOM_MAP_NO_CALIBRATION_FILE);
			break;
		default:
			Toast.makeText(this, "Error Reading Custom Map", Toast.LENGTH_LONG).show();
		}
	}
	
	public void performTrackLoad(String _trkFileName, boolean _prevSessionTrack){
		if (_prevSessionTrack){
			// The previous session's track goes into the session manager, and myTrkPtListIndex
			// then moves past it.
			mTrackMgr.loadTrackFile(_trkFileName);
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			myView.updateWptItimizedOverlay(myWpt);
			myTrkPtListIndex = mTrackMgr.getTrackSize();
		} else {
			// Any other file becomes a separate loaded track; an empty one only gives a toast.
			TrackManager mTM = new TrackManager(false);
			mTM.loadTrackFile(_trkFileName);
			if (mTM.getMyTrkPtList().size()>0){
				mLoadedTracksMgr.addTrackManager(mTM);
				int lSize = mLoadedTracksMgr.size();
				myView.addTrackStartOverLay(mLoadedTracksMgr, lSize-1, this);
				myDialogManager.showTrackStats(false, mLoadedTracksMgr.size()-1);
				// In the map window the map animates to the first track point and mapMoved is set
				// so the next fix does not pull it back.
				if(getWindowIndex()==INDEX_MAP){
					if(mMapViewController.getCurrentMapViewType()==Constants.MAP_OSM){
						mMapViewController.animateTo(mTM.getMyTrkPtList().get(0).getAsWaypoint().getLocation(), 0, 0);
					} else {
						myView.mc.animateTo(mTM.getMyTrkPtList().get(0).getAsWaypoint().getGeoPoint());							
					}
					setMapMoved(true);
				}
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.to_no_trackpoints), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Creates a partial wake lock once and acquires it if not held; a RuntimeException is logged
	 * and the method returns normally.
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
    
    
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            // Dropping the reference makes the next acquireWakeLock build a new lock.
            wakeLock = null;
        }
    }

	/**
	 * Must run after setContentView: binds each view, attaches its listener and gives myView the
	 * map view.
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

		buttonImportTrack = (Button) findViewById(R.id.buttonImportTrack);
		buttonImportTrack.setOnClickListener(buttonImportTrackListener);
		
	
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

		buttonMapConnectionRefresh = (ImageView) findViewById(R.id.buttonMapConnectionRefresh);

		buttonZoomPlus = (Button) findViewById(R.id.zoomPlus);
		buttonZoomPlus.setOnClickListener(buttonZoomPlusListener);
		buttonZoomMinus = (Button) findViewById(R.id.zoomMinus);
		buttonZoomMinus.setOnClickListener(buttonZoomMinusListener);
	
		myView = (TheFastTrackView) findViewById(R.id.viewMain);
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setOnTouchListener(mapTouchListener);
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
		// The shadow starts hidden.
		buttonBarShadow.setVisibility(View.GONE);
		
		tvActionBar = (TextView) findViewById(R.id.tvMainBarPH);
		
	}

	// State Machine
	  public void simpleStateMachine(int _event) 
	  {
		  {
			// Nested switch on state, then event; an event not listed for the current state is
			// ignored. AUTO_EV matches no case, so the calls passing it end at the debug log.
			// WPT_DELETED_EV needs checked set beforehand, and SAILING_ST expects currentWpt to be
			// 0 or more.
			int appOriginalState = appState;

			switch (appState)
			{
			// No tracking state
			case START_ST:
				switch (_event)
				{
				// New waypoint
				case WPT_CLICK_EV:
					// In START_ST the new-destination question only appears once there is a
					// waypoint and the user has not declined.
					if (createWpt(opcSelect) && myWpt.size()>0 && previousDecision)
						showDialog(DIALOG_NEW_DEST);
					break;

				// Clear all legs
				case LEGS_DELETED_EV:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,currentWpt,myLegList,mTrackMgr.getMyTrkPtList(),
							  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					break;

				// Delete checked waypoints
				case WPT_DELETED_EV:
					// Copies the current wpt list
					int limit=myWpt.size();
					// countLess counts rows deleted so far; wptNumMap maps each old index to its
					// new one, or -1.
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts from the route too
						if(checked.get(i))
						{
							countLess++;
							wptNumMap.add(-1);
							// deleteWpt gets the row's index after earlier deletions: deleting
							// rows 1 and 3 calls deleteWpt(1), then deleteWpt(2).
							if (mRouteMgr.size()>0)
								mRouteMgr.deleteWpt(i-countLess+1);						
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							// Surviving waypoints shift down by the number of deleted entries
							// before them, e.g. with 0..4 and 1 and 3 checked, index 4 maps to 2.
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								// Default-named survivors are renamed by their new position, so
								// one moving to index 2 becomes "Waypoint 3"; names the user
								// changed are kept.
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						// Legs pointing at a deleted waypoint get -1; negative or out-of-range
						// indexes stay as they are.
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}

					// Updates view
					myView.updateWptItimizedOverlay(myWpt);
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);					
					break;

				// Select waypoint
				case DEST_WPT_EV:
					// Makes wptNumber current; createWpt stamps its start data and, if it
					// succeeds, a leg starts from that stamp.
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if(createWpt(OPT_PREV_WPT))
						createLeg(true);
					
					appState = SAILING_ST;
					previousDecision=true;
					mProxAlert.resetAlarm();

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(AUTO_EV);
					break;
				}
				break;

			// Tracking state
			case SAILING_ST:
				switch (_event)
				{
				// New waypoint
				case WPT_CLICK_EV:                            
					// Unlike START_ST, the question here needs a current waypoint.
					if (createWpt(opcSelect) && getCurrentWpt()>=0 && previousDecision)
						showDialog(DIALOG_NEW_DEST);

					// Event processing
					simpleStateMachine(AUTO_EV);
					break;

				// Boat position update
				case GPS_FIXED_EV:
					// Calculates the current leg and wpt
					if (myCalcs.calculateLegChange(myWpt.get(getCurrentWpt()), myBoat) )
					{
						// When calculateLegChange reports a change, a leg starts at the boat's
						// last fix; otherwise the running leg gets its VMG average and deviance,
						// and the boat its bearing to the destination.
						createLeg(false);
					}
					else
					{
						// Now for the next leg to process, we'll calculate VMG
						if (myLegList.size()>0)
						{
							// Asign the VMG for the current leg that is ending
							float mVMG=myCalcs.calculateVMGAverage(myLegList.get(myLegList.size()-1), myWpt.get(getCurrentWpt()), myBoat);

							// Updates current leg's data
							myLegList.get(myLegList.size()-1).setVmg(mVMG);
							// setAvgBearing receives calculateDeviance's value.
							myLegList.get(myLegList.size()-1).setAvgBearing(myCalcs.calculateDeviance(myLegList.get(myLegList.size()-1), myWpt.get(getCurrentWpt()), myBoat));
						}

						// Asign the new bearing to next gate
						myBoat.setBearingToWpt(myBoat.getLocation().bearingTo(myWpt.get(getCurrentWpt()).getLocation()));
					}
					break;

				// Clear all legs
				case LEGS_DELETED_EV:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					
					if (getCurrentWpt()>=0)
					{
						// With a destination, a new leg starts at once from the waypoint's stored
						// start.
						createLeg(true);
					}
					
					break;
					
				// Delete checked waypoints
				case WPT_DELETED_EV:
					// Copies the current wpt list
					int limit=myWpt.size();
					// Saved before remapping, because the deleted-row check below needs the old
					// index.
					int originalWpt = getCurrentWpt();
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts and routes left empty by them
						if(checked.get(i))
						{
							countLess++;
							wptNumMap.add(-1);
							if (mRouteMgr.size()>0)
							{
								mRouteMgr.deleteWpt(i-countLess+1);
								// A route the deletion leaves empty is deleted altogether.
								if (mRouteMgr.size()==0)
									mRouteMgr.deleteRoute();
							}
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}
					
					// Becomes -1 when the current waypoint was deleted, and the state then returns
					// to START_ST.
					setCurrentWpt(wptNumMap.get(getCurrentWpt()));

					// Update wpt itemized overlay
					myView.updateWptItimizedOverlay(myWpt);
					
					// If current wpt was deleted
					if (checked.get(originalWpt))
					{
						// Change to idle state
						appState = START_ST;
							
						// Updates view
						myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
			  			   		  		  	  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					}
					// If current wpt wasn't deleted, wptNumber is updated
					else
					{
						// The destination survived: its new index becomes wptNumber and current,
						// and the view repaints.
						wptNumber=wptNumMap.get(originalWpt);
						if (setCurrentWpt(wptNumber))
						{
							// Updates view
							myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
									  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
						}
					}
					break;

				// Select waypoint
				case DEST_WPT_EV:
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if(createWpt(OPT_PREV_WPT))
						createLeg(true);
					
					appState = SAILING_ST;
					mProxAlert.resetAlarm();

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(AUTO_EV);
					break;

				// Stop going to a waypoint
				case STOP_NAV_EV:
					// Closes the running leg with a new leg that has no destination.
					if (myLegList.size()>0)
					{
						// Creates a new leg with no destination
						createLeg(false);
						
						// Sets that new leg to point to no wpt
						myLegList.get(myLegList.size()-1).setRoute2Wpt(-1);
					}

					wptNumber=-1;
					// Clears the destination; an active route stops and the state returns to
					// START_ST.
					setCurrentWpt(wptNumber);
					
					// If route was active, it's deactivated
					if (mRouteMgr.isRouteActive())
						mRouteMgr.stopRoute();
					
					// Updates app's state
					appState = START_ST;

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(AUTO_EV);
					break;
				}
				break;

			// Time to line state
			case TTL_ST:
				switch (_event)
				{
				// New waypoint
				case WPT_CLICK_EV:
					// In TTL_ST a new waypoint is only added; no new-destination question is
					// asked.
					createWpt(opcSelect);

					// Event processing
					simpleStateMachine(AUTO_EV);
					break;

				// Clear all legs
				case LEGS_DELETED_EV:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					
					if (getCurrentWpt()>=0)
					{
						createLeg(true);
					}
					
					break;

				// Delete checked waypoints
				case WPT_DELETED_EV:
					// Copies the current wpt list
					int limit=myWpt.size();
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();
					// Set when a start-line buoy is deleted; TTL is then left through STOP_NAV_EV.
					boolean stopStart=false;

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts from the route too
						if(checked.get(i))
						{
							countLess++;
							wptNumMap.add(-1);
							if (mRouteMgr.size()>0)
								mRouteMgr.deleteWpt(i-countLess+1);

							// A start line wpt was deleted
							if (myStartLine.getWptIndex(0)==i || myStartLine.getWptIndex(1)==i)
								stopStart=true;
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}

					// Updates view
					myView.removeWptItimizedOverlay();
					// The waypoint overlay is rebuilt from the new list and the start-line markers
					// redrawn.
					myView.resetOverlayWptList(myWpt);
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					myView.removeTTLWpt();
					myView.updateTTLWpt();

					// Leaves the time to line state
					if (stopStart)
						simpleStateMachine(STOP_NAV_EV);
					break;
					
				// Select waypoint
				case DEST_WPT_EV:
					// Choosing a destination ends the start sequence: the start line is removed
					// and the state becomes SAILING_ST.
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if (createWpt(OPT_PREV_WPT))
						createLeg(true);
					
					// Removes TTL Wpts
					removeTTLWpts();

					appState = SAILING_ST;
					mProxAlert.resetAlarm();
	
					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());
	
					// Event processing
					simpleStateMachine(AUTO_EV);
					break;

				// Clear time to line
				case STOP_NAV_EV:
					// Removes TTLWpt
					removeTTLWpts();
					
					// Changes state					
					appState=START_ST;
	
					// Event processing
					simpleStateMachine(AUTO_EV);
					
					break;

				// Go to the start line
				case START_TTL:
					// Entering TTL clears the last leg's destination and the current waypoint,
					// then TTL_EV computes the first estimate at once.
					if (myLegList.size()>0)
						myLegList.get(myLegList.size()-1).setRoute2Wpt(-1);
					
					wptNumber=-1;
					setCurrentWpt(wptNumber);
					
					// Event processing
					simpleStateMachine(TTL_EV);
					break;
					
				// Update time to line
				case TTL_EV:
					// Calculates the distance to the start line
					double distTL=myCalcs.calculateStartLineCrossing(myBoat, myStartLine);
					
					if (debug) Log.d("TTL","Distance:"+distTL);
					
					// Saves the last values received
					myStartLine.setLastBoatDistance((float)distTL);
					// Distance and calculation time in seconds are stored for the start-line
					// display.
					myStartLine.setLastTimeCalculated((double)System.currentTimeMillis()/1000.0);

					// Calculates time to line
					int timeTL=(int)(distTL / myBoat.getSpeed() );
					
					// Time to line is distance / speed truncated to whole seconds and capped at
					// 999: 120 m at 4 m/s gives 30. At speed 0 the double division gives infinity,
					// which converts to Integer.MAX_VALUE and is capped to 999; a distance of 0
					// then gives NaN, which converts to 0.
					if (timeTL>999)
						timeTL=999;
					
					if (debug) Log.d("TTL","Datos:"+myStartLine.getLastBoatDistancePrev()+myStartLine.getLastBoatDistance()+myStartLine.getLastTimeCalculated()+
							myStartLine.getLastTimeCalculatedPrev());
					
					if (debug) Log.d("TTL","ETS:"+timeTL);
					
					// Displays the value on screen
					myStartLine.setTimeToLine(timeTL);
					
					break;
				}					
				break;

			}

			//---Debugging Code---					
			if (debug)
				Log.d("TFT", "State: " + String.valueOf(appOriginalState) + " Event: " 
						+ String.valueOf(_event) + " --> State: " + String.valueOf(appState));
		}
	  }

	  public Boat getBoat()
	  {
		  return myBoat;
	  }
	  
	  public KPIManager getKPIManager()
	  {
		  return myKPIMgr;
	  }
	  
	  public List<Leg> getLegList()
	  {
		  return myLegList;
	  }

	  public Waypoint getWpt(int _idx)
	  {
		  // Null for any index outside the list, including -1.
		  return _idx<myWpt.size() && _idx>=0?myWpt.get(_idx):null;
	  }
	  
	  public int getWptListSize()
	  {
		  return myWpt.size();
	  }

	  public List<Waypoint> getWptList()
	  {
		  return myWpt;
	  }
	  
	  public String getCurrentWptName()
	  {
		  // Requires a current waypoint; with -1 the list lookup throws.
		  return myWpt.get(getCurrentWpt()).getName();
	  }
	  
	  public int getCurrentWpt()
	  {
		  return currentWpt;
	  }
	  
	  public int getCurrentWptTurn()
	  {
		  return mRouteMgr.getCurrentRouteWptTurn();
	  }

	  public LoadedTracksManager getmLoadedTracksMgr() {
		return mLoadedTracksMgr;
	  }

	  public Compass getCompass() {
		return mCompass;
	  }

	  public void setCompass(Compass mCompass) {
		this.mCompass = mCompass;
	  }
	  
	  public void changeCompassStatus()
	  {
		  // A user-started, active compass stops; otherwise it starts and becomes user-owned, even
		  // when the low-speed check had already started it.
		  if (mCompass.isActive() && userStartCompass)
		  {
			  mCompass.stop();
			  userStartCompass=false;
		  }
		  else
		  {
			  mCompass.start();
			  userStartCompass=true;
		  }
	  }
	  
	  public boolean isCompassActiveForUser()
	  {
		  return mCompass.isActive() && userStartCompass;
	  }

		public boolean isMapMoved() {
			return mapMoved;
		}

		public void setMapMoved(boolean mapMoved) {
			this.mapMoved = mapMoved;
			
			// Sets the map button icon only in the Map View
			if (getWindowIndex()==INDEX_MAP)
			{
				// The icon shows whether auto-centering is off, and only in the map window.
				if (mapMoved)
					buttonBoatLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animate_moved),null,null,null);
				else
					buttonBoatLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animate),null,null,null);
			}
		}
	  
	  public boolean isMapOn() {
		return mapOn;
	  }

	  public void setMapOn(boolean mapOn) {
		this.mapOn = mapOn;
	  }

	  /**
	   * Accepts any index without checking and always returns true.
	   */
	  public boolean setCurrentWpt(int _currentWpt) {
		  currentWpt=_currentWpt;
		  return true;
	  }
	  
	  public void setChecked(SparseBooleanArray _checked)
	  {
		  checked=_checked;
	  }
	  
	  public boolean isLoadingTrack() {
		return loadingTrack;
	  }

	  public void setLoadingTrack(boolean _loading) {
		this.loadingTrack = _loading;
	  }

	  public int getLCTViewType() {
		return lctViewType;
	  }

	  public void setLCTViewType(int _val) {
		this.lctViewType = _val;
		Log.d("TFT","lctViewType changed to "+this.lctViewType);
	  }

	  public int getLCTViewTypeDestination() {
		return lctViewTypeDestination;
	  }

	  public void setLCTViewTypeDestination(int _val) {
		this.lctViewTypeDestination = _val;
		Log.d("TFT","lctViewTypeDestination changed to "+this.lctViewTypeDestination);
	  }


	  public void createLeg(Boolean newWpt)
	  {
		  // Only with generateLegs on: closes the last leg at the boat's time and position, then
		  // opens one toward the current waypoint, or toward a temporary waypoint at the boat that
		  // is not added to myWpt. The overlay is added from the second leg on.
		  if (getPreferenceGenerateLegs())
		  {
			  // Asigns the values of the ending leg (1)
			  if (myLegList.size()>0)
			  {
				  Leg tmpLeg=myLegList.get(myLegList.size()-1);
				  tmpLeg.setEndTime(System.currentTimeMillis());
				  tmpLeg.setEndLatitude(myBoat.getLatitude());
				  tmpLeg.setEndLongitude(myBoat.getLongitude());
			  }

			  // Create a new waypoint if there isn't one
			  Waypoint tmpWpt;
			  if (getCurrentWpt()>=0)
			  {
				  tmpWpt=myWpt.get(getCurrentWpt());
			  }
			  else
			  {
				  tmpWpt=new Waypoint(System.currentTimeMillis(),myBoat.getLatitude(),myBoat.getLongitude(),
						  				myBoat.getLatitude(),myBoat.getLongitude(),0.0f,wptNamePref+String.valueOf(myWpt.size()+1));
			  }

			  // Defines the leg data (2)
			  myBoat.setLegType(myCalcs.calculateLegType(tmpWpt, myBoat));
			  
			  // With newWpt the leg starts at the waypoint's stored start time and position,
			  // stamped by createWpt(OPT_PREV_WPT); otherwise at the boat's last fix.
			  Leg newLeg;
			  
			  // Defines the leg to draw
			  if (newWpt)
			  {
				  // If the leg has changed due to a new wpt event
				  newLeg=new Leg(tmpWpt.getStartTime(),tmpWpt.getStartLatitude(), tmpWpt.getStartLongitude(), myBoat.getLegType(),getCurrentWpt());
			  }
			  else
			  {
				  // If the leg has changed due to a triggered event
				  newLeg=new Leg(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getLegType(),getCurrentWpt());				  
			  }
			  myLegList.add(newLeg);
			  
			  if (myLegList.size()>1)
				  myView.addLegOverLay(newLeg,this);

			  // Debug
			  if (newWpt && debug)
				  Log.d("NewWpt","Boat "+String.valueOf(myBoat.getLatitude())+", "+String.valueOf(myBoat.getLongitude())+
				  						", "+ String.valueOf(myBoat.getLastUpdate())+"\n"+
				  			"Wpt  "+String.valueOf(tmpWpt.getStartLatitude())+", "+String.valueOf(tmpWpt.getStartLongitude())+
				  							", "+ String.valueOf(tmpWpt.getStartTime())+"\n"+
				  			"Leg  "+String.valueOf(newLeg.getStartLatitude())+", "+String.valueOf(newLeg.getStartLongitude())+
							", "+ String.valueOf(newLeg.getStartTime())
					  );			  
			  
		  }
	  }
	  
	  protected String getWptDefaultName(int _idx,List<Waypoint> _wptLst)
	  {
		  // Calculates the auto-wpt name
		  int wptCount=0;
		  // Counts idx+1 when idx is a valid index, else 0, then adds 1: with three waypoints and
		  // idx 2 it returns "Waypoint 4"; with an empty list and idx -1, "Waypoint 1".
		  for(int i=0;i<=_idx;i++)
			  if (_idx>=0 && _idx<_wptLst.size())
				  wptCount++;
		  
		  return wptNamePref+String.valueOf(wptCount+1);
	  }

	  protected void updateOriginalName(int _idx, String _selWptDefaultName) {
		// A name different from the default marks the waypoint as renamed, so later renumbering
		// leaves it alone.
		if (!myWpt.get(_idx).getName().contentEquals(_selWptDefaultName))
			myWpt.get(_idx).setOriginalName(false);
	  }

	//
	// Waypoints
	//

	public boolean createWpt(int opc)
	{
		// Builds or updates a waypoint for option opc from the fields the dialogs filled. New
		// waypoints are appended, drawn, and their index stored in wptNumber; OPT_PREV_WPT updates
		// the chosen one. Returns false when an exception is caught or wptNumber is out of range,
		// true otherwise, unknown options included.
		FuncionesNauticas myFN = new FuncionesNauticas();
		switch (opc)
		{
		case OPT_PROJECT_WPT:
			try
			{
				// Projects newDistance metres along newBearing from the boat; the waypoint keeps
				// that bearing.
				Location loc = myCalcs.projectWaypoint(myBoat.getLatitude(),
						myBoat.getLongitude(), newBearing, newDistance);
				myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), loc.getLatitude(), loc.getLongitude(), (float)newBearing, selWptName));
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
				if (debug) Log.d("ProjWpt", (String.valueOf(myBoat.getLocation().distanceTo(loc)) + "," + String
						.valueOf(this.getCurrentWpt())));
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			break;

		case OPT_MAP_WPT:
		case OPT_COORDINATES:
			// With both coordinates non-zero the leg start is the boat and the bearing is computed
			// from boat to target; otherwise the waypoint takes the fixed start values, current
			// time and newBearing below.
			if (newLatitude != 0 && newLongitude != 0)
			{
				try
				{
					myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude, (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude), selWptName));
					updateOriginalName(myWpt.size()-1, selWptDefaultName);
					myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
							myWpt.size(), this);
					wptNumber = myWpt.size() - 1;
				} catch (Exception e)	{
					e.printStackTrace();
					return false;
				}
			} else
			{
				myWpt.add(new Waypoint(System.currentTimeMillis(),0.001, 0.001, newLatitude, newLongitude, (float)newBearing, selWptName));
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
			}
			break;

		// Same shape as above; the main path stores newBearing, which optCurPos sets from the boat
		// bearing minus 180 through AjustaRumbo.
		case OPT_CUR_POS:
			if (newLatitude != 0 && newLongitude != 0)
			{
				try
				{
					myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude, (float)newBearing, selWptName));
					updateOriginalName(myWpt.size()-1, selWptDefaultName);
					myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
							myWpt.size(), this);
					wptNumber = myWpt.size() - 1;
					Toast.makeText(getApplicationContext(), "Waypoint Created",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.d("TFT",  "TheFastTracActivity. CreateWpt "+e.getMessage());
					return false;
				}
			} else
			{
				myWpt.add(new Waypoint(System.currentTimeMillis(),0.001, 0.001, newLatitude, newLongitude, (float)newBearing, selWptName));
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
			}
			break;

		case OPT_PREV_WPT:
			if (debug) debugUpdateBoat();
			// Only a valid wptNumber is used; otherwise false and no leg follows.
			if (wptNumber >= 0 && wptNumber < myWpt.size())
			{
				setCurrentWpt(wptNumber);
				// Bearing from the start point of the leg (previous leg)

				double headingToDest=0.0;
				// Reference point for the heading: the previous route waypoint once the route is
				// past its first one, the start-line middle when the route follows a start, else
				// the boat.
				if (mRouteMgr.isRouteActive()){
					if (mRouteMgr.getCurrentWptIdx()>0){
						headingToDest = (float)myFN.CalculaDemora(myWpt.get(mRouteMgr.getPrevRouteWpt()).getLatitude(), myWpt.get(mRouteMgr.getPrevRouteWpt()).getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
					else if (mRouteMgr.isAfterStart()){
						headingToDest = (float)myFN.CalculaDemora(mRouteMgr.getStartMiddleWpt().getLatitude(), mRouteMgr.getStartMiddleWpt().getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
					else {
						headingToDest = (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
				}
				else{
					headingToDest = (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
							myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());
				}
				// Stamps bearing and start data now; createLeg(true) reads the start time and
				// position.
				myWpt.get(getCurrentWpt()).setBearingFSL((float) headingToDest);			
				myWpt.get(getCurrentWpt()).setStartLatitude(myBoat.getLatitude());
				myWpt.get(getCurrentWpt()).setStartLongitude(myBoat.getLongitude());
				myWpt.get(getCurrentWpt()).setStartTime(myBoat.getLastUpdate());
				
			} else
			{
				return false;
			}
			break;

		default:
			break;
		}
		return true;
	}

	public void setTrkPtListIndex(int index)
	{
		myTrkPtListIndex = index;
	}
	
	//
	// Route management
	//
	
	public void createRouteManager(List<Integer> _wptList){
		// Each route waypoint's arrival distance comes from the wptDistance preference.
		mRouteMgr = new RouteManager(_wptList, getPreferenceWptDist().intValue());		
	}
	
	
	public void createRouteManager(List<Integer> _wptList, List<Integer> _wptTurnList){
		mRouteMgr = new RouteManager(_wptList, _wptTurnList, getPreferenceWptDist().intValue());	
	}
	
	
	public void startRoute(){
		mRouteMgr.startRoute ();
		wptNumber = mRouteMgr.getCurrentRouteWpt();
		simpleStateMachine(DEST_WPT_EV);
	}
	
	
	/**
	 * 
	 * @return  Distance in meters for the route
	 */
	public float routeDistance(){
		// Sum of straight distances in metres between consecutive route waypoints: legs of 1000 m
		// and 1500 m give 2500; an empty or one-point route gives 0.
		float distance = 0;
		for (int i=0; i< mRouteMgr.wptList.size()-1;i++){
			distance = distance + myWpt.get( mRouteMgr.wptList.get(i)).getLocation().distanceTo(
					myWpt.get( mRouteMgr.wptList.get(i+1)).getLocation());			
		}
		return distance;
	}
	
	
	
	/**
	 * Advances an active route. Within wptDistance metres of the current waypoint the distance
	 * alert is set; from then on the route moves on when the next waypoint lies less than 90
	 * degrees off the boat's bearing and no farther from the boat than from the current one. With
	 * no next waypoint the route ends. Returns -1 without an active route, else 0.
	 */
	public int calculateNextWpt(){
		
		if(!mRouteMgr.isRouteActive()){
			return -1;
		}
		Waypoint wptCur = myWpt.get(this.getCurrentWpt());		
		int dist2Wpt = (int)(myBoat.getLocation().distanceTo(wptCur.getLocation()));
		if (dist2Wpt < getPreferenceWptDist()) mRouteMgr.setDistAlert(true);
		if (mRouteMgr.isDistAlert() ){
			int nextWpt = mRouteMgr.getNextRouteWpt();
			if (nextWpt>=0){
				Waypoint wptNext = myWpt.get(nextWpt);
				FuncionesNauticas myFN = new FuncionesNauticas();
				double bearingToNext =  myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
					wptNext.getLatitude(), wptNext.getLongitude());
				double bearingDif = FuncionesNauticas.DiferenciaRumbos(bearingToNext, myBoat.getBearing());
				float distNextBuoy = myBoat.getLocation().distanceTo(wptNext.getLocation());
				float distBetweenBuoy = wptCur.getLocation().distanceTo(wptNext.getLocation());				
				// With current and next 800 m apart, the switch happens once the boat is within
				// 800 m of the next buoy and heading within 90 degrees of it.
				if (bearingDif<90.0 && distBetweenBuoy >= distNextBuoy ) { 
					if (mRouteMgr.moveToNextWpt()){
						wptNumber= mRouteMgr.getCurrentRouteWpt();
						simpleStateMachine(DEST_WPT_EV);
					}
				}
				
			} else {
				Toast.makeText(this, R.string.st_route_finished, Toast.LENGTH_LONG).show();
				mRouteMgr.stopRoute();
				simpleStateMachine(STOP_NAV_EV);
			}
			
		}
		return 0;
	}
	
	/**
	 * Shows the map; zoom state is saved only when the map was off, so repeated calls don't
	 * overwrite it. Google sets mapMoved so the map stays where it was, while OSM clears it so the
	 * map follows the boat.
	 */
	public void activateMap(Boolean fromZoomMenu)
	{
		mMapViewController.setVisible(true);
		if (!mapOn) {
			prevZoomOn = zoomOn;
			if (zoomOn) {
				zoomOn = false;
			}
		}
		mapOn = true;
		buttonBoatLocation.setVisibility(View.VISIBLE); 
		buttonMap.setVisibility(View.VISIBLE);		
		
		buttonKPIInfo.setVisibility(View.VISIBLE);
		cronoButtonBar.setVisibility(View.INVISIBLE);
		
		mDisplayManager.startMap();
		switch (mMapViewController.getCurrentMapViewType()){
			case Constants.MAP_GOOGLE_V1:
				// to not move the map to boat position when returning form zoom menu  	
				setMapMoved(true);
				myMapView.setVisibility(View.VISIBLE);
				// Satellite mode follows the saved map type.
				if(mSharedPreferenceManager.osmMapType == Constants.MAP_GOOGLE_SAT_V1){
					myMapView.setSatellite(true);
				}
				else{
					myMapView.setSatellite(false); 
				}	

				final LinearLayout layout = (LinearLayout) this.findViewById(R.id.mapLayout);
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				params.height = myView.getScreenHeight(FULL_SCREEN);
				break;
			case Constants.MAP_OSM:
				changeButtonMapRotation();
				setMapMoved(false); 
				myMapView.setVisibility(View.GONE);
				mMapViewController.activateMap(myBoat.getLocation());	
				buttonZoomPlus.setVisibility(View.VISIBLE); 
				buttonZoomMinus.setVisibility(View.VISIBLE);
				// The download button only appears for these OSM types.
				if (mSharedPreferenceManager.osmMapType == Constants.MAP_OSM_CYCLING ||
						mSharedPreferenceManager.osmMapType == Constants.MAP_OSM_SEA ||
						mSharedPreferenceManager.osmMapType == Constants.MAP_OSM ) {
					buttonDownloadMap.setVisibility(View.VISIBLE);
				}
			default:
				break;
		
		}
		mapKPIManager.enterMapView();
	}
	
	
	/**
	 * Hides the map and its controls and, if zoom was on before the map, returns to the zoom
	 * window with the button bar hidden.
	 */
	public void desactivateMap()
	{
		mapOn = false;
		myMapView.setVisibility(View.INVISIBLE);
		buttonBoatLocation.setVisibility(View.INVISIBLE);
		buttonMapRotation.setVisibility(View.INVISIBLE);
		buttonKPIInfo.setVisibility(View.GONE);
		buttonMap.setVisibility(View.INVISIBLE);
		buttonZoomPlus.setVisibility(View.INVISIBLE); 
		buttonZoomMinus.setVisibility(View.INVISIBLE);
		buttonWindStatus.setVisibility(View.INVISIBLE);
		buttonDownloadMap.setVisibility(View.INVISIBLE);

		mapKPIManager.exitMapView();

		mMapViewController.desactivateMap();
		if (prevZoomOn) {
			zoomOn = true;
		}
		if(zoomOn) {
			hideButtonBar();
		}
		mDisplayManager.stopMap();
	}
	
	public void deleteWaypoint(int selectedWpt)
	{
		// One-row form of the multi-delete: only selectedWpt is checked, so WPT_DELETED_EV runs
		// its usual path.
		checked = new SparseBooleanArray();
		for (int i = 0; i < myWpt.size(); i++)
		{
			if (!(i == selectedWpt))
			{
				checked.put(i, false);
			} else
			{
				checked.put(i, true);
			}
		}
		simpleStateMachine(WPT_DELETED_EV);
	}

	public void sailToWaypoint(int selectedWpt)
	{
		// Changes destination without the state machine event: stamps the waypoint, starts a leg,
		// drops the start line, stops any active route and enters SAILING_ST.
		wptNumber = selectedWpt;
		setCurrentWpt(wptNumber);
		if (this.createWpt(OPT_PREV_WPT))
		{
			createLeg(true);
		}
		removeTTLWpts();
		mProxAlert.resetAlarm();
		if (mRouteMgr.isRouteActive()){
			mRouteMgr.stopRoute();
		}
		
		appState = SAILING_ST;
		simpleStateMachine(AUTO_EV);
	}

	/*
	 Verify that there are at least numWpt waypoints
	 */
	public boolean validateWpts(Context context, int numWpt)
	{
		// Message for 1, 2 or 3 required waypoints; other counts show an empty message.
		String usrMsg = "";
		switch (numWpt)
		{
		case 1:
			usrMsg = getResources().getString(R.string.st_ins_wpt);
			break;

		case 2:
			usrMsg = getResources().getString(R.string.st_ins_wpt_ttl);
			break;

		case 3:
			usrMsg = getResources().getString(R.string.st_ins_wpt_ttl_3);
			break;
		} // switch
		// Fewer than numWpt waypoints shows the message and returns false.
		if (myWpt.size() < numWpt)
		{
			Toast.makeText(context, usrMsg, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	//
	// Optiones waypoint menu
	//

	public void optProjectWpt()
	{
		// Asks bearing and distance, prefilled with the boat's bearing, and fires WPT_CLICK_EV,
		// which builds with opcSelect.
		LayoutInflater factory = LayoutInflater.from(myContext);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_wpt_entry, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		.setTitle(R.string.tt_wpt_entry).setView(textEntryView);
		EditText etBearing = (EditText) textEntryView
				.findViewById(R.id.et_bearing);
		etBearing.setText(String.valueOf((int)myBoat.getBearing()));

	
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				EditText etBearing = (EditText) textEntryView
						.findViewById(R.id.et_bearing);
				EditText etDistance = (EditText) textEntryView
						.findViewById(R.id.et_distance);

				try
				{
					// Bearing modulo 360, so 370 becomes 10; a parse failure gives 0.
					newBearing = Double.valueOf(etBearing.getText().toString())
							%360.0 ;
				} catch (Exception e)
				{
					newBearing = 0.0;
					e.printStackTrace();
				}
				
				try
				{
					// Distance is entered in nautical miles and stored in metres, so 0.5 becomes
					// 926; a parse failure gives 0.
					newDistance=Double.valueOf(etDistance.getText().toString()) * 1852;
				} catch (Exception e)
				{
					newDistance = 0.0;
					e.printStackTrace();
				}
				
				
				String value = etBearing.getText().toString().trim();
				Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
				simpleStateMachine(WPT_CLICK_EV);
			}
			
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		});

		alert.show();
	}

	public void optMapWpt()
	{
		// Saved so OK and Cancel on the pin bar restore the map state.
		prevMapOn = mapOn;
		this.activateMap(true);
		hideButtonBar(); 
		buttonBarCreateWpt.setVisibility(View.VISIBLE);

		// PIN
		Drawable marker = this.getResources()
				.getDrawable(R.drawable.pin42);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		// The pin starts at the view centre converted to degrees, and newLatitude and newLongitude
		// take that position at once, so OK without dragging uses it.
		GeoPoint pt = myMapView.getProjection().fromPixels(
				myView.centroX, myView.centroY);

		myMovingWptOverlay = new MovingWptOverlay(this.getApplicationContext(),
				marker, (ImageView) findViewById(R.id.drag),
				pt.getLatitudeE6() / 1E6,
				pt.getLongitudeE6() / 1E6);
		newLatitude = myMovingWptOverlay.getLatitudeSelect();
		newLongitude = myMovingWptOverlay.getLongitudeSelect();
		myMapView.getOverlays().add(myMovingWptOverlay);
		Toast.makeText(getApplicationContext(),
				this.getResources().getString(R.string.st_move_pin),
				Toast.LENGTH_LONG).show();
	}





	public void optCoordinates()
	{
		LayoutInflater factory = LayoutInflater
				.from(myContext);

		final View textEntryView = factory
				.inflate(R.layout.alert_dialog_coordinates_entry,
						null);

		AlertDialog.Builder alert = new AlertDialog.Builder(
				myContext)
		.setTitle(R.string.tt_wpt_coord).setView(
				textEntryView);
		EditText etLatitude = (EditText) textEntryView
				.findViewById(R.id.et_latitude);

		// Fields start at the boat position with four decimals.
		etLatitude.setText(
				StringFormaters.formatFloat((float) myBoat.getLatitude(),4));
		
		
		EditText etLongitude = (EditText) textEntryView
				.findViewById(R.id.et_longitude);

		etLongitude.setText(StringFormaters
				.formatFloat((float) myBoat.getLongitude(),4));

		alert.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(
							DialogInterface dialog,
							int whichButton)
					{
						EditText etLatitude = (EditText) textEntryView
								.findViewById(R.id.et_latitude);
						EditText etLongitude = (EditText) textEntryView
								.findViewById(R.id.et_longitude);
						boolean inputError = false;


						try
						{	
							newLatitude = Double.valueOf(etLatitude.getText().toString());
							newLongitude = Double.valueOf(etLongitude.getText().toString());
						} catch (Exception e)
						{
							inputError = true;
							e.printStackTrace();
						}
						// A latitude beyond ±90, a longitude beyond ±180 or a parse error only
						// shows a toast; valid input fires WPT_CLICK_EV.
						if (Math.abs(newLatitude)>90 ||
							Math.abs(newLongitude)>180	
						|| inputError) {
							Toast.makeText(
									getApplicationContext(),
									myContext.getString(R.string.st_coord_input_error),
									Toast.LENGTH_LONG).show();
						}
						else {
							simpleStateMachine(WPT_CLICK_EV);
						}
					}

				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,
					int whichButton)
					{
				Toast.makeText(getApplicationContext(),
						"Cancel", Toast.LENGTH_SHORT).show();
				dialog.cancel();
					}
		});
		alert.show();
	}
	    
	
	public void optCoordinatesDecimalMinutes() {

	    LayoutInflater factory = LayoutInflater.from(myContext);             
	    
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_coordinates_decimal_minutes, null); 	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
	            .setTitle(R.string.tt_wpt_coord)
	            .setView(textEntryView);
	    
	    // Latitude
	    int latDegrees = Math.abs((int)myBoat.getLatitude());
	    // The cast truncates toward zero, so -43.5 gives 43 degrees and 30 minutes, with the
	    // second spinner row selected for the sign.
	    double latMinutes = (Math.abs(myBoat.getLatitude()) - latDegrees)*60.0;
	    NumberFormat formatter = new DecimalFormat("###.##");      
	    
	    EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_degrees);
	    etLatitudeDegrees.setText(String.valueOf(latDegrees));
	    EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_minutes);
	    etLatitudeMinutes.setText(formatter.format(latMinutes));
	    
	    Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_dm_lat); 
	    if (myBoat.getLatitude()<0){	    	
	    	sp_lat.setSelection(1);
	    }
	    else{
	    	sp_lat.setSelection(0);   
	    }
	    
	    // Longitude
	    int lonDegrees = Math.abs((int)myBoat.getLongitude());
	    double lonMinutes = (Math.abs(myBoat.getLongitude()) - lonDegrees)*60.0;

	    EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_degrees);
	    etLongitudeDegrees.setText(String.valueOf(lonDegrees));
	    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_minutes);
	    etLongitudeMinutes.setText(formatter.format(lonMinutes));
	    
	    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_dm_lon);  
	    if (myBoat.getLongitude()<0){  	    
	        	sp_lon.setSelection(1);
	        }
	    else{
	    	sp_lon.setSelection(0);    
	    }    
	    
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_degrees);
		        EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_minutes);
		        Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_dm_lat); 
		        EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_degrees);
			    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_minutes);
			    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_dm_lon);
			    boolean inputError = false;	

			    try{
			    	// Degrees plus minutes / 60, with a comma accepted as decimal point: 43 and
			    	// 30,5 give 43.5083. A spinner row above 0 makes the value negative.
			    	newLatitude = Double.valueOf(etLatitudeDegrees.getText().toString()) + Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", "."))/60;
			    	if(sp_lat.getSelectedItemPosition()>0){
			    		newLatitude = newLatitude*(-1);
			    	}
			    	newLongitude = Double.valueOf(etLongitudeDegrees.getText().toString()) + Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", "."))/60;
			    	if(sp_lon.getSelectedItemPosition()>0){
			    		newLongitude = newLongitude*(-1);
			    	}		    	 
			    }
			    catch(Exception e){
			    	inputError = true;
			    	e.printStackTrace();
			    }
			    
			    // The fields are parsed again for the range checks: degrees up to 90 or 180,
			    // minutes up to 60.
			    if(inputError																	||
			    	Math.abs(Double.valueOf(etLatitudeDegrees.getText().toString()))>90  	|| 
			    	Math.abs(Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", ".")))>60  	||
			    	Math.abs(Double.valueOf(etLongitudeDegrees.getText().toString()))>180	|| 
			    	Math.abs(Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", ".")))>60){	     	
			    	Toast.makeText(getApplicationContext(), myContext.getString(R.string.st_coord_input_error), Toast.LENGTH_LONG).show();
			    	}
			    else{
			    	simpleStateMachine(WPT_CLICK_EV);
			    }
		    }
		});

	    alert.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        //Cancelled.
		            Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
		        }
		    });
	    alert.show();
	}   
	
	public void optCoordinatesComplete() {

	    LayoutInflater factory = LayoutInflater.from(myContext);             
	    
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_coordinates_complete_entry, null); 
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
	            .setTitle(R.string.tt_wpt_coord)
	            .setView(textEntryView);
	    
	    // Latitude
	    int latDegrees = Math.abs((int)myBoat.getLatitude());
	    // Splits into whole degrees, whole minutes and seconds: 43.5125 gives 43°, 30' and 45".
	    double tmpMinutes = (Math.abs(myBoat.getLatitude()) - latDegrees)*60.0;
	    int latMinutes = (int)tmpMinutes;
	    double latSeconds = (tmpMinutes - latMinutes)*60.0;
	    NumberFormat formatter = new DecimalFormat("###.##");      
	    
	    EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_latitude_degrees);
	    etLatitudeDegrees.setText(String.valueOf(latDegrees));
	    EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_latitude_minutes);
	    etLatitudeMinutes.setText(String.valueOf(latMinutes));
	    EditText etLatitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_latitude_seconds);
	    etLatitudeSeconds.setText(formatter.format(latSeconds));
	    
	    Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_lat); 
	    if (myBoat.getLatitude()<0){	    	
	    		sp_lat.setSelection(1);
	    }
	    else{
	    		sp_lat.setSelection(0);
	    }
	    
	    // Longitude
	    int lonDegrees = Math.abs((int)myBoat.getLongitude());
	    tmpMinutes = (Math.abs(myBoat.getLongitude()) - lonDegrees)*60.0;
	    int lonMinutes = (int)tmpMinutes;
	    double lonSeconds = (tmpMinutes - lonMinutes)*60.0;

	    EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_longitude_degrees);
	    etLongitudeDegrees.setText(String.valueOf(lonDegrees));
	    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_longitude_minutes);
	    etLongitudeMinutes.setText(String.valueOf(lonMinutes));
	    EditText etLongitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_longitude_seconds);
	    etLongitudeSeconds.setText(formatter.format(lonSeconds));
	    
	    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_lon); 
	    if (myBoat.getLongitude()<0){
	        	sp_lon.setSelection(1);
	        }
	    else{
	        	sp_lon.setSelection(0);    
	    }    
	    
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_latitude_degrees);
		        EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_latitude_minutes);
		        EditText etLatitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_latitude_seconds);
		        Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_lat); 
		        EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_longitude_degrees);
			    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_longitude_minutes);
			    EditText etLongitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_longitude_seconds);
			    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_lon);
			    boolean inputError = false;	

			    try{
			    // Degrees + minutes / 60 + seconds / 3600: 43, 30 and 45 give 43.5125. Only the
			    // seconds accept a comma.
			    newLatitude = Double.valueOf(etLatitudeDegrees.getText().toString()) + Double.valueOf(etLatitudeMinutes.getText().toString())/60 
			  			+ Double.valueOf(etLatitudeSeconds.getText().toString().replace(",", "."))/3600;
			    if(sp_lat.getSelectedItemPosition()>0){
			    	newLatitude = newLatitude*(-1);
			    }
			    newLongitude = Double.valueOf(etLongitudeDegrees.getText().toString()) + Double.valueOf(etLongitudeMinutes.getText().toString())/60 
				  			+ Double.valueOf(etLongitudeSeconds.getText().toString().replace(",", "."))/3600;
			    if(sp_lon.getSelectedItemPosition()>0){
			    	newLongitude = newLongitude*(-1);
			    }		    	 
			    }
			    catch(Exception e){
			    	inputError = true;
			    	e.printStackTrace();
			    }
			    
			    if(inputError																	||
			    	Math.abs(Double.valueOf(etLatitudeDegrees.getText().toString()))>90  			|| 
			    	Math.abs(Double.valueOf(etLatitudeMinutes.getText().toString()))>60  			||
			    	Math.abs(Double.valueOf(etLatitudeSeconds.getText().toString().replace(",", ".")))>60||
			    	Math.abs(Double.valueOf(etLongitudeDegrees.getText().toString()))>180			|| 
			    	Math.abs(Double.valueOf(etLongitudeMinutes.getText().toString()))>60			|| 
			    	Math.abs(Double.valueOf(etLongitudeSeconds.getText().toString().replace(",", ".")))>60){	     	
			    	Toast.makeText(getApplicationContext(), myContext.getString(R.string.st_coord_input_error), Toast.LENGTH_LONG).show();
			    	}
			    else{
			    	simpleStateMachine(WPT_CLICK_EV);
			    }
		    }
		});

	    alert.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        //Cancelled.
		            Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
		        }
		    });
	    alert.show();	    
	}
	
	public void optCurPos() {		
	
		// Waypoint at the boat, with the boat bearing minus 180 through AjustaRumbo as its
		// bearing.
		newLatitude = myBoat.getLatitude();
		newLongitude = myBoat.getLongitude();
		newBearing = FuncionesNauticas.AjustaRumbo(myBoat.getBearing()-180f);			
		simpleStateMachine(WPT_CLICK_EV);		
	
	}

	public void optPrevWpt() {
		
		List<String> listWptTitles = new ArrayList<String>();
		
		for(int i=0; i<myWpt.size();i++){
			listWptTitles.add(myWpt.get(i).getName()); 
		}
		
		CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		
		 // Row 0 is preselected, so wptNumber starts at 0 to match an OK without a tap.
		 wptNumber = 0;		 		
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		    .setTitle(R.string.tt_wpt_number)
		   .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	wptNumber = whichButton;
		        }

		        
		    });	    
		    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {			    	
			    	if(wptNumber<0){
			    		wptNumber = 0;
			    	}
			    	
			    	// Only a row inside the list fires DEST_WPT_EV; the bar hides either way.
			    	if(wptNumber<=myWpt.size()-1){		    	
			    		Toast.makeText(getApplicationContext(), myWpt.get(wptNumber).getName(), Toast.LENGTH_SHORT).show();
			    	
			    		simpleStateMachine(DEST_WPT_EV);
			    	}
			    	hideButtonBar();
			    }
		    });
	
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
			        dialog.cancel();
			    }
		});
		
		alert.show();
	
	}

	public void handleWptDialog(int _opcSelect){
		
		// _opcSelect is a DIALOG_WPT row. Projection and current position need a fix, map
		// waypoints are refused on OSM, coordinates open the dialog for the degreeType preference
		// (any other type does nothing), and previous waypoint needs a non-empty list.
		switch (_opcSelect){    	
			case OPT_PROJECT_WPT:
				if(myBoat.isLocalized()){
					optProjectWpt();
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_gps), Toast.LENGTH_SHORT).show();				
				}					
			break;
				
			case OPT_MAP_WPT:
				// Map view type 3 is OpenStreetMap, where map waypoints are not available
				if(mMapViewController.getCurrentMapViewType()==Constants.MAP_OSM){				
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_map_wpt_osm), Toast.LENGTH_LONG).show();
				}
				else{	
					optMapWpt();
				}
			break;
			
			case OPT_COORDINATES:						
					
			    switch (getPreferenceDegreeType()) { 
			    
		        case Constants.FMT_DECIMAL_DEGREES:
		        	optCoordinates();
		           return;
		        case Constants.FMT_DECIMAL_MINUTES:            
		        	optCoordinatesDecimalMinutes();
		           return;
		        
		        case Constants.FMT_DECIMAL_MINUTES_SECONDS:        	
		        	optCoordinatesComplete();
		        	return;        
		        case 3:                      
		           return;    
			    }      
			break;
    			
    			case OPT_CUR_POS:
    				if(myBoat.isLocalized()){
    					// opcSelect is set here too, since this path is also reached from the
    					// waypoint-here button and not only from the dialog.
    					opcSelect = OPT_CUR_POS;
						optCurPos();
					}
					else{    						
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_gps), Toast.LENGTH_SHORT).show();
					}
				break;				
				
				case OPT_PREV_WPT:
					if(myWpt.size()>0){
						optPrevWpt();
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_wpt), Toast.LENGTH_SHORT).show();				
					}				
				break;
			}	
	}
	boolean validateTTLWpts(){
		
		// Exactly two checked waypoints become the start line, flagged and stored in order; any
		// other count clears every start-line flag and returns false. When routes start after TTL,
		// the route manager gets the line's middle waypoint.
		int countSelected = 0;
		int buoys []= new int [2];
		
		for(int i=0;i<myWpt.size(); i++){			
			if(checked.get(i)){
				// Only the first two are recorded, but the count keeps growing so a third makes
				// validation fail.
				if(countSelected<2)buoys[countSelected] = i;
				countSelected++;		
				myWpt.get(i).setStartLine(true);
			}				
		}
		if(countSelected!=2){			
			for(int i=0;i<myWpt.size(); i++){
				myWpt.get(i).setStartLine(false);
			}
			return false;	
		}
		else{
			myStartLine = new StartLine(buoys[0], myWpt.get(buoys[0]), buoys[1], myWpt.get(buoys[1]));
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			if(getPreferenceStartRouteAfterTTL()){
				mRouteMgr.setAfterStart(true);
				mRouteMgr.setStartMiddleWpt(myStartLine.getStartMiddleWpt());
			}
			myView.removeTTLWpt();			
			myView.updateTTLWpt();
			return true;
		}			
	}
	
	void removeTTLWpts(){		
		// Clearing the line makes handler hide the start-line texts.
		myStartLine = null;
		myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);		
		myView.removeTTLWpt();		
		for (int i=0; i<myWpt.size(); i++){
			myWpt.get(i).setStartLine(false);
		}
		mDisplayManager.updateZoomKPI();
	}
	
	////////////////////////////////////////
	//////Handle Select Waypoint Menu Dialog
	public void handleSelDestDialog(int _opcSelect) {
		// Start line picks two buoys, enters TTL_ST and fires START_TTL; previous waypoint stops
		// any route and picks a destination; route starts the stored route unless it is active or
		// empty; stop fires STOP_NAV_EV.
		switch (_opcSelect) {
			case Constants.OPT_DEST_START_LINE: {
					if (validateWpts(getApplicationContext(),2)) {
					
					//Get the list of waypoints
					List<Boolean> statesList = new ArrayList<Boolean>();
					List<String> listWptTitles	= new ArrayList<String>();
					for (int i=0;i<myWpt.size();i++) {
						listWptTitles.add(myWpt.get(i).getName());	
						statesList.add(false);
					}
					CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
					// Every row starts unchecked.
					boolean[] states = new boolean[statesList.size()];
					for (int i=0;i<statesList.size();i++){
						if (statesList.get(i)) {			
							states[i] = true;
						    
						}
						else
							states[i] = false;
					}
						
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.tt_def_start_line));
					builder.setMultiChoiceItems(items,states,new DialogInterface.OnMultiChoiceClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int item,boolean state) {
						}
					});
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
					@Override
					public void onClick(DialogInterface dialog, int id) {
							// The checked rows are read from the dialog's list view, since the
							// multi-choice listener does nothing.
							checked = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
							
							if (validateTTLWpts()) {
								if (mRouteMgr.isRouteActive())
									mRouteMgr.stopRoute();
								// The chrono bar only appears in the zoom window.
								if (getWindowIndex()==INDEX_ZOOM)
									cronoButtonBar.setVisibility(View.VISIBLE);
								appState = TTL_ST;
								simpleStateMachine(START_TTL);
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_ttl_ok), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), 
										getResources().getString(R.string.st_ttl_ko), 
										Toast.LENGTH_LONG).show();
								
							}
							hideButtonBar();
						}
					});
					
					builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){				
					@Override
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					}
			}
		break;
		
		case Constants.OPT_DEST_PREV_WPT:
			if (validateWpts(getApplicationContext(),1))	{
				if (mRouteMgr.isRouteActive()) 				
					mRouteMgr.stopRoute();
				optPrevWpt();
			}
		break;
		
		case Constants.OPT_DEST_ROUTE:
			if (mRouteMgr.isRouteActive()) {
				Toast.makeText(getApplicationContext(), R.string.st_already_started, Toast.LENGTH_SHORT).show();
			} else if (mRouteMgr.size() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.st_create_route_first, Toast.LENGTH_SHORT).show();	
			} else {
				startRoute();
			}
		break;
		
		case Constants.OPT_DEST_STOP:
			simpleStateMachine(STOP_NAV_EV);
		if (getWindowIndex()==INDEX_ZOOM)
			cronoButtonBar.setVisibility(View.INVISIBLE);
		break;
		
		default : break;
		}	
	}
	
	public void handleNewDestDialog() {
		// Yes to the new-destination question: wptNumber is the waypoint createWpt just added.
		if ((wptNumber>=0)&&(wptNumber<myWpt.size())) {
			hideButtonBar();
			simpleStateMachine(DEST_WPT_EV);
			
		} 

	}
	
	public void handleSelWindDirDialog(int _optSelect) {
		
		switch (_optSelect) {
		// Row 0 enters a manual bearing, row 1 cancels manual wind, and rows 2 to 6 compute wind
		// from waypoints picked in one or two steps of selWptDialog.
		case OPT_WIND_BEARING: 
			//Bearing
			LayoutInflater factory = LayoutInflater.from(myContext);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_wind_dir, null);
            AlertDialog.Builder alert  = new AlertDialog.Builder(myContext)
                .setTitle(R.string.tt_opt_wind_bearing)
                .setView(textEntryView);
                
			EditText etBearing = (EditText) textEntryView.findViewById(R.id.et_bearing);
			// The prefill shows 0 while no wind direction is set.
			etBearing.setText(String.valueOf((myBoat.getWindDir() >= 0) ?(int) myBoat.getWindDir() : 0));
			alert.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etBearing = (EditText) textEntryView.findViewById(R.id.et_bearing);
						try {
							// Stored modulo 360, so 365 becomes 5; a parse failure stores -1 with
							// the auto flag false.
							myBoat.setWindDir((float)((Float.valueOf(etBearing.getText().toString()))% 360.0F), false);
						} catch (Exception e) {
				    		myBoat.setWindDir(-1, false);
							e.printStackTrace();
						}
						String value = etBearing.getText().toString().trim() + (char) 0x00BA;
				    	Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
					}
				});
			alert.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				});
			alert.show();
		break;
			
		case OPT_CANCEL_WIND:
			// isWindDirAuto true means cancel already ran; otherwise -1 with auto true is stored
			// and the wind icon hidden.
			if (myBoat.isWindDirAuto()) {
				//Tell user that this option has been called before 
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_already_cancel_wind), Toast.LENGTH_SHORT).show();
			} else {
				myBoat.setWindDir(-1, true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_cancel_wind), Toast.LENGTH_SHORT).show();
				buttonWindStatus.setVisibility(View.INVISIBLE);
		}
		break;

		case OPT_BOAT_WPT:
			//Boat-Wpt
			if (validateWpts(getApplicationContext(),1))
				selWptDialog(getResources().getString(R.string.tt_opt_boat_wpt),_optSelect,1,0);
		break;
		case OPT_WPT_BOAT:
			//Wpt-Boat
			if (validateWpts(getApplicationContext(),1))
				selWptDialog(getResources().getString(R.string.tt_opt_wpt_boat),_optSelect,1,0);
		break;
		case OPT_WPT1_WPT2:
			//Wpt1-Wpt2
			if (validateWpts(getApplicationContext(),2))
				selWptDialog(getResources().getString(R.string.tt_opt_wpt1_wpt2_1),_optSelect,2,0);
		break;		
		case OPT_WPT_START:
			//Wpt-Start
			if (validateWpts(getApplicationContext(),3)) {
				// Start-line options need three waypoints and TTL_ST.
				if (appState != TTL_ST) {
					Toast.makeText(getApplicationContext(), "Define Start Line first", Toast.LENGTH_SHORT).show();
				} else {
					selWptDialog(getResources().getString(R.string.tt_opt_wpt_start),_optSelect,1,0);
				}
			}
		break;
		case OPT_START_WPT:
			//Start-Wpt
			if (validateWpts(getApplicationContext(),3)) {
				if (appState != TTL_ST) {
					Toast.makeText(getApplicationContext(), "Define Start Line first", Toast.LENGTH_SHORT).show();
				} else {
					selWptDialog(getResources().getString(R.string.tt_opt_start_wpt),_optSelect,1,0);
				}
			}	
		break;

		default: break;
		}
	}
	
	/**
	 * Shows the different waypoint options available
	 * @param _title Dialog title
	 * @param _optSelect Option selected
	 * @param _numWpt Number of Waypoints
	 * @param _curPosWpt Waypoints list position
	  * 
	 */	
	public void selWptDialog(String _title,final int _optSelect, final int _numWpt,final int _curPosWpt) {
		// Each step stores its pick in dialogWptNumber[curPosWpt]. When two waypoints are needed,
		// OK on the first step opens a second dialog with curPosWpt 1; the last OK computes the
		// wind direction from both picks and the start line, then resets the picks.
		final int numWpt = _numWpt;
		final int curPosWpt = _curPosWpt;
		//Get the list of waypoints
		List<String> listWptTitles	= new ArrayList<String>();
		for (int i=0;i<myWpt.size();i++)
			listWptTitles.add(myWpt.get(i).getName());	
		
		CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		   		.setTitle(_title)
		   		.setSingleChoiceItems(items, curPosWpt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					dialogWptNumber[curPosWpt] = whichButton;
                }
			});
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        @Override
            public void onClick(DialogInterface dialog, int id) {
        	if ((curPosWpt == 0)&&(numWpt > 1)){
        		selWptDialog(getResources().getString(R.string.tt_opt_wpt1_wpt2_2),_optSelect,2,1);
        		Toast.makeText(getApplicationContext(), myWpt.get(dialogWptNumber[0]).getName(), Toast.LENGTH_SHORT).show();
        	} else {	
        		// For one-waypoint options slot 1 keeps its reset value of 1.
        		myBoat.setWindDir(myCalcs.calculateWindDir(_optSelect,myBoat,myWpt,dialogWptNumber[0],dialogWptNumber[1],myStartLine), false);
        		Toast.makeText(getApplicationContext(), myWpt.get(dialogWptNumber[curPosWpt]).getName(), Toast.LENGTH_SHORT).show();
        		dialogWptNumber[0] = 0;
        		dialogWptNumber[1] = 1;
        	}
        }	
        });
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		@Override
        public void onClick(DialogInterface dialog, int id) {
        	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
        	// Cancel restores the defaults that the lists preselect, as OK does.
        	dialogWptNumber[0] = 0;
    		dialogWptNumber[1] = 1;
            dialog.cancel();
            }
        });
        
		alert.show();								
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    // Builds the dialogs for ids passed to showDialog: waypoint method, new-destination
	    // question, save, previous waypoint, delete and wind direction; any other id returns null.
	    switch(id) {
	    case DIALOG_WPT:
	    	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.tt_select_wpt))
                .setSingleChoiceItems(R.array.array_coord_selec, 0, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// Stores the tapped row; OK passes it to handleWptDialog.
                		opcSelect = whichButton;
                	}
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
             
                		handleWptDialog(opcSelect);
                		hideButtonBar();
                	}
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
    
                	}
                }).create();
                break;
	    case DIALOG_NEW_DEST:
		dialog = new AlertDialog.Builder(this)
			 .setTitle(getResources().getString(R.string.tt_new_dest))
			 .setPositiveButton(getResources().getString(R.string.bt_yes), 
					new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
						handleNewDestDialog();
				 	}
				 })
			//Remember that the user declined
			.setNegativeButton(getResources().getString(R.string.bt_no), 
					new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
				 		// Declining stops the question on later WPT_CLICK_EV until DEST_WPT_EV in
				 		// START_ST resets it.
				 		previousDecision = false;
            	 }
             }).create();
             break;
	    case DIALOG_SAVE:
	    	LayoutInflater factory = LayoutInflater.from(myContext);
            final View view = factory.inflate(R.layout.alert_dialog_save, null);
            AlertDialog.Builder alert	= new AlertDialog.Builder(myContext)
                   	.setTitle(R.string.tt_save_navigation)
                   	.setView(view);
        	EditText etFileName = (EditText)view.findViewById(R.id.etFileName);
        	// The file name is prefilled from milisToDate when the dialog is built.
        	etFileName.setText(myView.milisToDate(System.currentTimeMillis(),0));
        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int whichButton) {
        			saveFile(view);
        		}
        	});		
        	alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int whichButton) {
        			//Do nothing
        		}
        	});		
        	dialog = alert.create();	
            break;
	    // The rows come from myWpt when the dialog is first built.
	    case DIALOG_PREV_WPT:
		     List<String> listWptTitles	= new ArrayList<String>();
		    	for (int i=0;i<myWpt.size();i++)
		    		listWptTitles.add(myWpt.get(i).getName());	
		    	CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		    	// The first row is checked, so OK without a tap picks waypoint 0.
		    	wptNumber = 0;
		    	AlertDialog.Builder alertPrevWpt= new AlertDialog.Builder(myContext)
		   			.setTitle(R.string.tt_wpt_number)
                	.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                			wptNumber = whichButton;
                		}
		    	});
		    	
		    	alertPrevWpt.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
				@Override
				public void onClick(DialogInterface dialog, int id) {
			    	 Log.d("FT",String.valueOf(wptNumber));
            		Toast.makeText(getApplicationContext(), myWpt.get(wptNumber).getName(), Toast.LENGTH_SHORT).show();
            		simpleStateMachine(DEST_WPT_EV);
				}
				});
				alertPrevWpt.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
		        	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
				}
				});
		        dialog = alertPrevWpt.create();	
		        break;
	    case DIALOG_DELETE:
	    	LayoutInflater factoryDlt = LayoutInflater.from(myContext);
           final View viewDlt = factoryDlt.inflate(R.layout.alert_dialog_delete, null);
           AlertDialog.Builder alertDlt	= new AlertDialog.Builder(myContext)
                  	.setTitle(R.string.tt_delete_navigation)
                  	.setView(viewDlt);
       	alertDlt.setPositiveButton("OK", new DialogInterface.OnClickListener(){
       		@Override
               public void onClick(DialogInterface dialog, int whichButton) {
       			deleteElements(viewDlt);
       		}
       	});		
       	alertDlt.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
       		@Override
               public void onClick(DialogInterface dialog, int whichButton) {
       			//Do nothing
       		}
       	});		
       	dialog = alertDlt.create();	
           break;
	    case DIALOG_WIND_DIR: 
	    	dialog = new AlertDialog.Builder(this)
	                .setTitle(getResources().getString(R.string.tt_select_wind_dir))
	                .setSingleChoiceItems(R.array.array_selec_wind_dir, 0, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                			opcSelWindDir = whichButton;             		
	            		}
	            })
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
		            	 handleSelWindDirDialog(opcSelWindDir);
		            	 hideButtonBar();
                	}
	            })
	            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		   }
	            }).create();
	            break;
	        default: break;

	    }
		return dialog;
	}	// Dialog onCreate
	
	//Navigation Settings Save Dialog
	public void saveFile (View view) {
		CheckBox cbWpt = (CheckBox)view.findViewById(R.id.cbWpt);
		CheckBox cbLeg = (CheckBox)view.findViewById(R.id.cbLeg);
		CheckBox cbTrk = (CheckBox)view.findViewById(R.id.cbTrk);
		CheckBox cbRte = (CheckBox)view.findViewById(R.id.cbRte);
		EditText etFileName = (EditText)view.findViewById(R.id.etFileName);
		// Flag order is waypoints, legs, track, route, as autosaveNavigation also passes; the
		// final false marks a user save where the autosave passes true.
		Boolean[] contents = {false,false,false,false};
	    if (cbWpt.isChecked()) 
	        contents[0] = true;
	    if (cbLeg.isChecked()) 
	        contents[1] = true;
	    if (cbTrk.isChecked()) 
	        contents[2] = true;
	    if (cbRte.isChecked()) 
	        contents[3] = true;
		// The file name is taken from the text field as typed.
		FileManager myFM = new FileManager(myContext,etFileName.getText().toString(),myView);
		myFM.saveFile(myWpt, myLegList, mTrackMgr.getMyTrkPtList(), mRouteMgr.wptList, contents,false);
	}
	
	/**
	 * Shows the waypoint deletion dialog if waypoints have been loaded.
	 */
	 public void deleteWpts() {
		//Check if Waypoints have been previously loaded to the waypoints list
			if (validateWpts(getApplicationContext(),1)) {
				myDialogManager.showDialog(Constants.DIALOG_DELETE_WPT_LIST);
			}
	}
	
	//Delete from memory Wpts, Legs, Trk and Rte
	public void deleteElements (View view) {
		CheckBox cbWpt = (CheckBox)view.findViewById(R.id.cbWpt);
		CheckBox cbLeg = (CheckBox)view.findViewById(R.id.cbLeg);
		CheckBox cbTrk = (CheckBox)view.findViewById(R.id.cbTrk);
		CheckBox cbRte = (CheckBox)view.findViewById(R.id.cbRte);
		//Delete Legs
		if (cbLeg.isChecked()) {
			// Legs go through the state machine so the view, and while sailing a fresh leg,
			// follow.
			simpleStateMachine(LEGS_DELETED_EV);
		}
		//Delete an entire Track from the current TrkPtList
		if (cbTrk.isChecked()) {
			// Clearing the track also resets the stats start index.
			mTrackMgr.deleteTrack();
			setTrkPtListIndex(0);
		}	
		//Delete Waypoints
		if (cbWpt.isChecked()) {
			// Waypoints are not deleted here: deleteWpts opens the waypoint-list dialog for that.
			deleteWpts();
		}
		if (cbRte.isChecked()) {
			mRouteMgr.deleteRoute();
		}
		//Reset checkboxes 
		cbLeg.setChecked(false);
		cbTrk.setChecked(false);
		cbWpt.setChecked(false);
		cbRte.setChecked(false);
		
	}
	
	public void displayView (View activateView)
	{
		// Only a view that is GONE is shown and animated; an already visible one is untouched.
		if (activateView.getVisibility()==View.GONE)
		{
			activateView.setVisibility(View.VISIBLE);
			Animation fadeInFromTopAnimation = AnimationUtils.loadAnimation(myContext.getApplicationContext(), R.anim.fade_in_top);
			fadeInFromTopAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			@Override
			public void onAnimationEnd(Animation anim) {
			}	
			});
			activateView.startAnimation(fadeInFromTopAnimation);
		}
		
	}

    public void showButtonBar(){
    	displayView(buttonBar);
    	
    }
    public void hideButtonBar(){
    	buttonBar.setVisibility(View.GONE);
    	
    }
    
    int getWindowIndex(){
    	return this.windowIndex;
    }
    void setWindowIndex(int _index){
    	this.windowIndex=_index;
    }
    
    /**
     * Google maps animate through myView; OSM also receives bearing and speed.
     */
    public void centerBoatOnMap(){
    	switch(this.mMapViewController.getCurrentMapViewType()){
	    	case Constants.MAP_GOOGLE_V1:
	    		myView.animateToBoat();

	    		break;
	    	case Constants.MAP_OSM:
	    		this.mMapViewController.animateTo(myBoat.getLocation(),myBoat.getBearing(),myBoat.getSpeed());
	    		break;
	    	default:
	    		break;

    	}
    }
    public void orientateMap(){
    	switch(this.mMapViewController.getCurrentMapViewType()){
	    	case Constants.MAP_OSM:
	    		// OSM only: north goes up in the map window when FIX_NORTH is active.
	    		if (getWindowIndex()==INDEX_MAP&&this.mRotationManager.getRotationStatus()==RotationManager.ROTATION_STATUS_ROTATE_FIX_NORTH)mMapViewController.orientateNorth();
	    		break;
	    	default:
	    		break;

    	}
    }
    public void changeButtonMapRotation(){

		// NO_ROTATE hides the button; the other statuses set the icon and show it only while the
		// map is on.
		switch(this.mRotationManager.getRotationStatus()){
		case RotationManager.ROTATION_STATUS_NO_ROTATE:

			buttonMapRotation.setVisibility(View.INVISIBLE);
			break;
		case RotationManager.ROTATION_STATUS_ROTATE:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_rotation));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(View.VISIBLE);
			}
			break;
		case RotationManager.ROTATION_STATUS_ROTATE_FIX_NORTH:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_fixed));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(View.VISIBLE);
			}
			break;
		case RotationManager.ROTATION_STATUS_ROTATE_BY_USER:

			buttonMapRotation.setImageDrawable(getResources().getDrawable(R.drawable.compass_rotation));
			if (this.mapOn==true){
				buttonMapRotation.setVisibility(View.VISIBLE);
			}

			break;
		default:
			break;
		}
    }

    public void startAnimation(View target, float _fromX, float _toX,  float fromY, float _toY){
        // A 500 ms translation after a 100 ms delay, played once.
        TranslateAnimation anim = new TranslateAnimation( _fromX, _toX, fromY, _toY );
        anim.setDuration(500);
        anim.setStartOffset(100);
        anim.setRepeatCount(0);
        target.startAnimation(anim);
    }


    void debugUpdateBoat(){
    	// Moves the boat for debugging: bearing +5°, speed 4, position projected by 4 × elapsed ms
    	// / 1000 in integer arithmetic (1999 ms gives 7 m), then lastUpdate stamped now.
    	long curTime = System.currentTimeMillis();
    	myBoat.setBearing(FuncionesNauticas.AjustaRumbo(this.myBoat.getBearing()+5));
        myBoat.setSpeed((float)4);
        myBoat.setLongitude(FuncionesNauticas.ProyectaLongitud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), 4*(curTime-myBoat.getLastUpdate())/1000));
        myBoat.setLatitude(FuncionesNauticas.ProyectaLatidud(myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getBearing(), 4*(curTime-myBoat.getLastUpdate())/1000));
        myBoat.setLastUpdate(curTime);
        


    }
    
    public void marketEvaluation(){
    	// Counts exits in the numOfEvents preference and shows the goodbye dialog when the plan
    	// entry at the current count is 1, that is on the 3rd, 8th and 14th exit; otherwise the
    	// activity finishes.
    	int []evalPlan={0,0,1,0,0,0,0,1,0,0,0,0,0,1};
    	boolean showMessage=false;
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showMessageAgain = mPrefs.getBoolean("showMessageAgain", true);

        int numOfEvents = mPrefs.getInt("numOfEvents", 0);
        
        if (showMessageAgain==true&&numOfEvents<evalPlan.length){
    	if(evalPlan[numOfEvents]==1){
    		showMessage=true;
    	}
        }
    	SharedPreferences.Editor prefsEditor = mPrefs.edit();
    	// A count past the plan's last index turns the message off for good; otherwise the counter
    	// grows by one.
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
    
    public void donateRequest(){
    	// Same plan scheme for starts under its own keys: the dialog appears on the 5th, 10th,
    	// 20th and 30th start, and the activity is never finished here.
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
    
    
    public int getIntPreference(String _prefName, Integer _defaultVal,int _min, int _max){
    	int retVal;
		try{
    		// Reads an integer stored as a string; an unparsable value falls back to the default,
    		// the result is clamped to _min.._max and written back, so a stored "200" with range
    		// 1..180 becomes "180".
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
	public Integer getPreferenceTrackInterval(){
    	int retVal;
    	// Auto interval in seconds by speed: below 3 gives 4, below 10 gives 3, below 30 gives 2,
    	// else 1; otherwise the trackInterval preference, default 5.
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
    /**
     * Parsed as stored, with neither fallback nor clamp.
     */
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
	public Float getPreferenceSimulationLat(){
		float retVal=1;
		// Unparsable text keeps 1; a latitude beyond ±90 is reset to 1 and saved. The longitude
		// reader below does the same with ±180.
		try{
			retVal = Float.valueOf(this.preferences.getString("simulationLat", "1.0000")); 
		}catch (NumberFormatException e){}
		if (Math.abs(retVal)>90){
			retVal=1;
			this.preferences.edit().putString("simulationLat",String.valueOf(retVal)).commit();
		}

		return retVal;
	}
	public Float getPreferenceSimulationLon(){
		float retVal=1;
		try {
			retVal = Float.valueOf(this.preferences.getString("simulationLon", "1.0000"));
		}catch (NumberFormatException e){}
		if (Math.abs(retVal)>180){
			retVal=1;
			this.preferences.edit().putString("simulationLon",String.valueOf(retVal)).commit();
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
		return this.getIntPreference("smoothVMGSeconds",10, 1, 100);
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
	public int getDrawableMapPositionIcon(int _screen){
		// _screen 1 picks map icons and 2 line-chart icons, by pointer type 0 to 2; any other
		// screen or type gives 0.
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
