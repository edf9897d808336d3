package com.meldavia.thefasttrack;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.meldavia.maps.MapViewController;
import com.meldavia.maps.RotationManager;
import com.meldavia.maps.VibrateAfterPeriod;
import com.meldavia.notifications.TheFastTrackNotifications;
import com.meldavia.util.Compass;
import com.meldavia.util.GPSStatus;
import com.meldavia.util.MyLocationListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Main map activity for the sailing app. It implements Runnable so a worker thread (myThread,
 * gated by running) can drive the periodic update cycle. Most fields are package-visible or public
 * so the helper managers can read and change activity state directly.
 */
public class TheFastTrackActivity extends MapActivity implements Runnable {

    private static final boolean FULL_SCREEN = true;
    private static final boolean SEMI_SCREEN = false;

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

    Boolean debug = false;
    public MapView myMapView;

    private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();

    public float lastKnownX, lastKnownY;

    public boolean mapMoved = false;


    public RotationManager mRotationManager;
    protected KPIManager myKPIMgr;

    private LocationManager locationManager;
    /**
     * Built during field initialisation, so the listener receives the activity before onCreate has
     * run. It should not touch views or managers until those are set up.
     */
    private MyLocationListener geoUpdateHandler = new MyLocationListener(this);

    /**
     * Holds one of START_ST, SAILING_ST or TTL_ST. The event codes are a separate range and are
     * stored in appEvent, not here.
     */
    public int appState = 0;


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

    /**
     * appEvent overrides appState for one cycle. Any value other than AUTO_EV is handled whatever
     * the current state, so it should go back to AUTO_EV once handled, or the same event keeps
     * being processed.
     */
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


    protected Boat myBoat = new Boat(1, 1, 0, 0);
    List<Waypoint> myWpt = new ArrayList<Waypoint>(); //Waypoint list
    List<Leg> myLegList = new ArrayList<Leg>(); //Route list
    /**
     * cycleInterval, cycleMeters and maxInterval are static, so they are shared by every instance
     * of the activity and keep their values across activity restarts in the same process. Defaults
     * are 250 ms, 1 metre and 3000 ms until the boat speed sets them.
     */
    public static long cycleInterval = 250;  //Will be set depending on Boat speed
    public static int cycleMeters = 1; //Will be set depending on Boat speed
    public static float maxInterval = 3000; //Will be set depending on Boat speed;
    /**
     * 180000 ms is three minutes between notifications.
     */
    public static long notificationCycle = 180000;
    public TrackManager mTrackMgr = new TrackManager(true);
    RouteManager mRouteMgr = new RouteManager(null);
    LoadedTracksManager mLoadedTracksMgr = new LoadedTracksManager();
    int myTrkPtListIndex = 0;
    long lastChartListUpdate = 0;
    StartLine myStartLine = null;


    /**
     * -1 means no current waypoint. Check for it before using currentWpt as an index into myWpt.
     */
    int currentWpt = -1; //Pointer of the current waypoint being used, as default is none

    // Keep last pressed or used waypoint, nearest to touch point
    int wptCounter = -1; //Used for waypoint
    boolean previousDecision = true; //Used for new waypoint

    long lastTrkUpdate = 0; //Used for track update
    long lastTrkAutoSave = 0;
    long lastTrkMetricsUpdate = 0;

    MyChronometer raceChrono = new MyChronometer();
    public static final int CHART_UPDATE_INTERVAL = 1;

    String wptNamePref = "Waypoint ";

    String selWptName = "";   //Used for edit waypoint
    String selWptDefaultName = ""; //Used for edit waypoint

    //DEBUG Controls
    boolean zoomOn = false;
    boolean mapOn = false;
    /**
     * Starts equal to mapOn and zoomOn so the first comparison sees no change. Both lines must
     * stay below the fields they copy, because Java initialises fields in declaration order.
     */
    boolean prevMapOn = mapOn;
    boolean prevZoomOn = zoomOn;
    boolean chronoRunning = false;
    boolean simulationOn = false;
    int windowIndex = 0;

    /**
     * These are indexes into the per-window arrays. 0 is zoom, 1 is map and 2 is LCT. windowIndex
     * takes one of these values.
     */
    public static final int INDEX_ZOOM = 0;
    public static final int INDEX_MAP = 1;
    public static final int INDEX_LCT = 2;


    int opcSelect = 0;
    int opcMgmSelect = 0;
    int opcDestSelect = 0;
    int opcSelWindDir = 0;

    /**
     * The meaning depends on the value: 0 shows XTE and VMC, 1 shows remaining and corrected
     * distance, and 2 shows performance. Values outside 0 to 2 have no defined meaning here.
     */
    int statsSelected = 0; //0 = XTE & VMC, 1 = remaining & corrDist, 2=Perf, footer parameters

    //opcMgmSelect constants
    private static final int OPT_COORDINATES = 2;
    private static final int OPT_MAP_WPT = 1;
    private static final int OPT_CUR_POS = 3;
    private static final int OPT_PREV_WPT = 4;
    private static final int OPT_START_WPT = 6;

    //opcDestSelect constants
    private static final int OPT_BOAT_WPT = 2;
    private static final int OPT_PROJECT_WPT = 0;
    private static final int OPT_WPT_BOAT = 3;
    private static final int OPT_WPT1_WPT2 = 4;
    private static final int OPT_WPT_START = 5;


    //opSelWindDir constants
    private static final int OPT_WIND_BEARING = 0;
    private static final int OPT_CANCEL_WIND = 1;


    /**
     * Dialog ids skip 1 and 2. Each id must stay distinct, because the id picks which dialog is
     * built.
     */
    private static final int DIALOG_WPT = 0; //Delete or Edit Waypoint
    private static final int DIALOG_SAVE = 4; //Just saved waypoints question
    private static final int DIALOG_NEW_DEST = 3;//New Destination
    private static final int DIALOG_PREV_WPT = 5; //Create previous waypoint
    private static final int DIALOG_DELETE = 6; //Delete all waypoints
    private static final int DIALOG_WIND_DIR = 7;

    int wptNumber = -1; //Waypoint selected, taken from WptOverlay

    /**
     * This is copied when a dialog opens, so it keeps its value even if wptNumber changes while
     * the dialog is showing.
     */
    int[] dialogWptNumber; //Waypoint selected, for dialog

    public ImageView buttonWindStatus;

    int[] KPISelected;
    int[] mapKPISelected;
    int[] lctKPISelected;

    int mapKPIFontSize;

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

    ProximityAlerts mProxAlert; //Controls proximity alerts

    public MapViewController mMapViewController;

    Thread myThread;
    boolean running;

    /**
     * These are item type codes for waypoints, legs, tracks and routes. They are separate from the
     * dialog and option codes even where the numbers overlap.
     */
    private static final int WPT = 0;
    private static final int LEG = 1;
    private static final int TRK = 2;
    private static final int RTE = 3;

    int screenWidth, screenHeight;

    private static final int METERS = 1;

    /**
     * STOPPED and RUNNING are public static but not final, so any code can reassign them. Compare
     * against the fields themselves rather than the literals 0 and 1.
     */
    public static int STOPPED = 0;
    public static int RUNNING = 1;
    public long clickStart;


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
    private Button buttonStats;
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


    private boolean loadingTrack;

    public TextView tvActionBar;

    private RelativeLayout buttonBarCreateWpt;

    private AudioManager audio;

    //Variables related to TTL regarding simulation
    boolean prevSimulationState; //Used for ttl simulation
    float prevSimulationLat;
    float prevSimulationLon;
    private GPSStatus mGPSStatusSimulation;

    /**
     * The handler times the double press on back. lastTimeBackPressed and lastTimeLockPressed hold
     * the times of the earlier press, used to spot the second one.
     */
    Handler handler; //Used for screen lock when double click back to start GPS and Compass

    protected MapKPIManager mapKPIManager;

    public DisplayManager mDisplayManager;
    protected View buttonBarShadow;

    private int discardedPts;
    private TextView tvTTL1;
    private TextView tvTTL2;
    private TextView tvTTL3;
    protected Button buttonLeftArrow;
    protected Button buttonRightArrow;

    public DestinationManager mDestMgr;

    private boolean userStartCompass;

    private TheFastTrackNotifications myNotifications;

    private Compass mCompass;

    SparseBooleanArray checked;


    long lastTimeBackPressed;
    long lastTimeLockPressed;

    private int lctViewType = 0;
    private int lctViewTypeDestination = 0;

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
    View.OnClickListener buttonNavigationStatusListener;
    View.OnClickListener buttonKPIInfoListener;
    View.OnClickListener buttonKPIInfoOffListener;
    View.OnClickListener buttonShareListener;
    View.OnClickListener btMasListener;
    View.OnClickListener btMenosListener;
    View.OnClickListener buttonStatsListener;
    View.OnClickListener buttonImportTrackListener;

}
