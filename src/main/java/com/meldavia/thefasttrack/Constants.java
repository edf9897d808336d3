package com.meldavia.thefasttrack;

import android.os.Environment;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public class Constants {
    /*
     *  Critical General constants 
     */
    public static final String PREFS_NAME = "PrefTFT"; // Preferencias TheFastTrack
    /**
     * Request codes must stay distinct, because activity results are told apart only by this
     * number.
     */
    public static final int PREFERENCES_REQUEST_CODE = 0;
    public static final int EXPLORER_REQUEST_CODE = 1;
    public static final int EXPLORER_REQUEST_CODE_RTE = 2;
	public static final int EXPLORER_REQUEST_CODE_TRK = 3;
	public static final int EXPLORER_REQUEST_CODE_CUSTOM_MAP = 4;
	public static final int EXPLORER_REQUEST_CODE_CALIBRATE_CUSTOM_MAP = 5;
	public static final int EXPLORER_REQUEST_CODE_OPEN_MAP = 6;
	public static final int EXPLORER_REQUEST_CODE_DOWNLOAD_MAP_DEST = 7;
	public static final int UNIT_NAUTICAL = 0;
	public static final int UNIT_METERS = 1;
	public static final int UNIT_IMPERIAL = 2;
	public static final int UNIT_HYBRID1 = 3;
	public static final int UNIT_HYBRID2 = 4;
	public static final int MAX_PTS_TRK_MAPVIEW = 500;
	public static final int MAX_PTS_LOADED_TRK_MAPVIEW = 500;
	public static final String BLOG_WEB = "http://appsblog.example";
	/**
	 * 1 nautical mile is 1852 m, and MTS_TO_NM is 1/1852. For example, 3704 m is 2 NM.
	 */
	public static final float NM_MTS = (float)1852.0; 
	public static final double MTS_TO_NM = 0.000539956803; 
	/**
	 * 5 m/s × 1.9438 ≈ 9.72 knots. MPS_TO_KTS below holds the same factor with fewer decimals.
	 */
	public static final double MPS_TO_KNOTS = 1.9438444924406;
	public static final int HEIGHT_GAP_METERS = 4; // Minimun Height gap to increase elevation (cumulate)
	public static final float MIN_GPS_ACCURACY_METERS = (float)10.0; // Define a target GPS accuracy for measuring data
	/**
	 * The minimum starts very high and the maximum very low, so the first real elevation reading
	 * replaces both.
	 */
	public static final double MIN_ELEVATION_METERS = 99999;
	public static final double MAX_ELEVATION_METERS = -100;
	/**
	 * Dialog ids share one space across this class, so any new id must not reuse an existing
	 * value.
	 */
	public static final int DIALOG_KPI_SELECT = 300;
	public static final int DIALOG_KPI_INFO = 301;
	public static final int DIALOG_MAP_KPI_SELECT = 302;
	public static final int DIALOG_MAP_INDIVIDUAL_KPI_SELECT = 303;
	public static final int DIALOG_LCT_KPI_SELECT = 304;
	public static final int DIALOG_LCT_REF_ANGLE_TYPE = 305;
	public static final int DIALOG_LONG_CLICK = 650;
	public static final int DIALOG_LARGE_INITIAL_LOAD = 700;
	public static final int DIALOG_START_NEWS = 701;
	public static final int DIALOG_RECOVER_BACKUP = 702;
	public static final int DIALOG_NAVIGATION_INFO = 750;
	public static final int KPI_BEARING = 0;
	public static final int KPI_COURSE = 1;
	public static final int KPI_DEVIANCE = 2;
	public static final int KPI_DIST_EFFECT = 3;
	public static final int KPI_DIST_ARRIVE = 4;
	public static final int KPI_DIST_TOTAL = 5;
	public static final int KPI_ELEVATION = 6;
	public static final int KPI_ELEVATION_CUM_ASC = 7;
	public static final int KPI_ELEVATION_CUM_DESC = 8;
	public static final int KPI_ELEVATION_MAX = 9;
	public static final int KPI_ELEVATION_MIN = 10;
	public static final int KPI_ETA = 11;
	public static final int KPI_LATITUDE = 12;
	public static final int KPI_LONGITUDE = 13;
	public static final int KPI_RELATIVE_BEARING = 14;
	public static final int KPI_SPEED = 15;
	public static final int KPI_SPEED_AVG = 16;
	public static final int KPI_SPEED_AVG_MOV = 17;
	public static final int KPI_SPEED_EFFECT = 18;
	public static final int KPI_SPEED_MAX = 19;
	public static final int KPI_SPEED_SMOOTH = 20;
	public static final int KPI_TIME_MOV = 21;
	public static final int KPI_TIME_TOTAL = 22;
	public static final int KPI_VMG = 23;
	public static final int KPI_VMG_AVG = 24;
	public static final int KPI_VMG_SMOOTH = 25;
	public static final int KPI_VMG_WIND = 26;
	public static final int KPI_COMPASS = 27;
	public static final int FMT_NM = 0;
	public static final int FMT_METERS = 1;
	public static final int FMT_ALTITUDE_METERS = 0;
	public static final int FMT_ALTITUDE_FEETS = 1;
	public static final int NUM_KPIS = 27;
	// Current Release attribute
	public static final int CURRENT_RELEASE = 85;
	
	/*
	 *  FMT_DECIMAL_DEGREES   = formato decimal b?sico hddd.dddddd? .
	 *  FMT_DECIMAL_MINUTES   = formato WGS'84 hddd° mm.mmmmm?.
	 *  FMT_DECIMAL_MINUTES_SECONDS = formato WGS'84 hddd° mm? ss.sssss? o DDDMMSS.ss
	 */
 
	public static final int FMT_DECIMAL_DEGREES = 0;
	/**
	 * The coordinate formats are consecutive values starting at FMT_DECIMAL_DEGREES.
	 */
	public static final int FMT_DECIMAL_MINUTES = FMT_DECIMAL_DEGREES+1;
	public static final int FMT_DECIMAL_MINUTES_SECONDS = FMT_DECIMAL_DEGREES+2;
	/**
	 * This is kept far above the KPI ids 0 to 27, so the chrono id cannot collide with a KPI.
	 */
	public static final int KPI_CHRONO = 1000; // Secuencial number used to identify Chrono 

	// Map Types
	public static final int MAP_GOOGLE_V1=0;
	public static final int MAP_GOOGLE_SAT_V1=1;
	public static final int MAP_SAVED_MAP=2;
	public static final int MAP_OSM=3;
	public static final int MAP_OSM_SEA=4;
	public static final int MAP_OSM_CYCLING=5;
	public static final int MAP_CUSTOM=6;
	public static final int MAP_OPEN_WEATHER=7;
	
	
	public static final int DIALOG_ADMIN_WPT = 100;
	public static final int DIALOG_SAVE_WPT = 101;	
	public static final int DIALOG_LOAD_WPT = 102;
	public static final int DIALOG_RENAME_WPT = 103;
	public static final int DIALOG_DELETE_WPT = 104;
	public static final int DIALOG_MODIFY_WPT = 105;
	public static final int DIALOG_MENU_WPT = 106;
	public static final int DIALOG_DELETE_WPT_LIST= 107;
	public static final int DIALOG_ADMIN_TRK=200;
    public static final int DIALOG_AUTOLOAD_TRK=120; // Dialogo para cargar automaticamente el ultimo trk almacenado
	public static final int DIALOG_ADMIN_LOADED_TRK=210;
	public static final int DIALOG_DELETE_TRK=202;
	public static final int DIALOG_SAVE_TRK=201;
	public static final int DIALOG_EMPTY_TRK=204;
	public static final int DIALOG_LOADED_TRK_LIST=205;
	public static final int DIALOG_GRL_ADMIN=110;
	public static final int DIALOG_GRL_SAVE=111;
	public static final int DIALOG_GRL_DELETE=112;
	public static final int DIALOG_RTE_SEL_WPT=400; // Select RTE WPT dialog
	public static final int DIALOG_RTE_START=401; // Start RTE
	public static final int DIALOG_ADMIN_RTE=402; // Admin RTE
	public static final int DIALOG_SAVE_RTE=403; // Save RTE
	public static final int DIALOG_RTE_DELETE_LOAD=404; // Delete load route
	public static final int DIALOG_STAT_RTE=405; // Route statistics
	public static final int DIALOG_SEL_DEST=500;  // Dialogo de tipo de destino
	public static final int DIALOG_MAP_SELECT=501;  // Dialogo de selección de mapa
	public static final int DIALOG_CUSTOM_MAP_OPTIONS=502;  // Dialogo de opciones de mapa personalizado
	public static final int DIALOG_CUSTOM_MAP_CALIBRATION=503;  // Dialogo de calibración de mapa personalizado
	public static final int DIALOG_CUSTOM_MAP_NO_CALIBRATION_FILE=504;  // Dialogo error, Mapa personalizado sin archivo de calibración
	public static final int DIALOG_CUSTOM_MAP_ERROR_CALIBRATION_FILE=505;  // Dialogo error, archivo de calibración de mapa personalizado errorneo
	public static final int DIALOG_MOD_WPT_DECIMAL_DEGREES=600;  // Dialogo de modificación de un wpt (criterio: GD)
	public static final int DIALOG_MOD_WPT_DECIMAL_MINUTES=601;  // Dialogo de modificación de un wpt (criterio: Grad y Min decimal)
	public static final int DIALOG_MOD_WPT_COMPLETE=602;  // Dialogo de modificación completa de un wpt (criterio: Grad Min Sec decimal)	
	public static final int DIALOG_WEATHER_MAP_SELECT=510;  // Dialogo de selección de Weather Maps
	public static final int DIALOG_DOWNLOAD_MAP_TYPE=511;  // Dialogo de selección en que tipo de mapa tengo que descargar el mapa actual
	

	/**
	 * The first spinner entry is not a route, so spinner positions are shifted by 1 against route
	 * indexes.
	 */
	public static final int OFFSET_WPT_ROUTE_SPINNER=1; // Offset used on Select Route spinner in admin screen
	
	public static final int OPT_DEST_START_LINE=0;  // Start Leg
	public static final int OPT_DEST_PREV_WPT=1;  // Previous WPT
	public static final int OPT_DEST_ROUTE=2;  // Selected route
	public static final int OPT_DEST_STOP=3;  // Stop selected
	
	public static final int WEATHER_MAP_PRECIPITATION=0;  // Weather map: Precipitation
	public static final int WEATHER_MAP_PRESSURE=1;  // Weather map: Pressure
	public static final int WEATHER_MAP_WIND=2;  // Weather map: Wind
	
	
	/*
	 * Related to LCT
	 */
	public static final int LCT_VIEW_COURSE=0; // Course and deviation angle based on Bearing
	public static final int LCT_VIEW_COMPASS=1; // Course and deviation angle based on Compass Radio Button pushed
	public static final int LCT_VIEW_REFERENCE_ANGLE_WIND=2; // True wind reference angle 
	public static final int LCT_VIEW_REFERENCE_ANGLE_WPT=3; // Reference angle related to WPT
	public static final int LCT_VIEW_NONE=-1; // LCT is not set
	/**
	 * This value lies outside the 0 to 3 view range and differs from NONE, so a started but still
	 * inactive LCT can be told apart.
	 */
	public static final int LCT_VIEW_START = 10; // LCT is set, but not active until get WPT bearing information
	
	/*
	 * Related to Tracking - Periodicity
	 */
	public static int MAX_TRK_INTERVAL=90; // Every big leg, store Lat/Lon with timestamps (information for creating timelapsed trk's)
	public static long MAX_TRK_SEG_LENGTH=50000; // Every long distance in a trk, new trk segment is defined 
	
	/*
	 * Related Calculate command
	 */
	public static final float MAX_DIF_CALC_GPS_SPEED_PERCENT=(float)0.15; // If the difference between GPS speed and calculated spedd is greater than 15%, set the Calculated speed as official speed
	public static float MIN_MOV_SPEED = (float)0.1; // Low cut-off speed to avoid generating wrong trk points because of initial gps lockings
	
	public static final double STRAIGHT_LINE_DIFF = 2.0; // Angle diff to consider a straight line
	
	/*
	 * Related to WPT name that will be renamed 
	 */	
	public static int ZOOM_WPT_CHANGE = 14;
	
	/*
	 * Related to legs
	 */
	public static final int LEG_UP_WIND=0;   // Ceñida (E/entre -45 y -90)
	/**
	 * This value equals the 1 that Boat.getLegWindType returns for a downwind leg, and LEG_UP_WIND
	 * equals its default 0.
	 */
	public static final int LEG_DOWN_WIND=1; // Popa (E/entre entre -90 y -180)
	public static final double MPS_TO_KTS = 1.943844;
    /*
	 * Related to Movement
	 */
	public static long MAX_GPS_CHANGE_MILLIS = 3000; // Time required to consider no movement status (Controls the GPS Location changed event)	
	public static long MOVEMENT_GAP_MILLIS = 6000; // Time required to consider no movement status (Analyzing time situation)
	public static final int MILLIS_MOV_CUSTOM_MAP=400; // Velocidad de desplazamiento de mapa cargado con plugin (Doble Tap)
    public static final double PERCENT_MOV_CUSTOM_MAP = 0.25; // Porcentaje de desplazamiento de tile para mapa cargado con plugin (Doble Tap)

    public static final double MPS_TO_KMH = 3.6;
    public static final double MTS_TO_FEETS = 3.2808;
    public static final double MPS_TO_MPH = 2.236936;
    public static final double MTS_TO_MILES = 0.000621371192;
	// Global app directory
	public static final String APP_DIR = "/TheFastTrack/";
	public static final String TRACK_AUTO_SAVE_FILE = "TFT_AutoSave.GPX";
	/*
	 * Related to UPdate energy kPIs
	 */
	public static long UPDATE_KPI_PERIOD_MILLIS = 1000; // KPI update period (Millis)
	public static long MAX_UPDATE_GPS_PREC_STATUS = 3000; // GPS Precision is shown every X millis 
	/**
	 * This is evaluated once at class initialisation, so the storage path is fixed for the life of
	 * the process.
	 */
	public static final String TRACK_AUTO_SAVE_FULL_FILE_NAME = Environment.getExternalStorageDirectory().getPath() + APP_DIR + TRACK_AUTO_SAVE_FILE;

	/**
	 * The regex is anchored only at the end and is case-sensitive, so "map.JPG" does not match.
	 */
	public static final String CUSTOM_MAP_EXTENSIONS = "(jpg|png)$"; // Related to expected map image types
	// osmdroid's own tile folder, where its tile provider reads and caches every tile source
	public static final String FORECAST_DIR = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.getPath() + "/";
	public static final String DOWNLOAD_MAPS_DIR = FORECAST_DIR + "DownloadedMaps";
	
	/*
	 * Related to Long Click
	 */
    public static int MILLIS_LONGCLICK=800; // Milliseconds to generate a long click
    public static int MOVE_PERCENT_LONGCLICK=2; // Max finger moving in a screen percentage to avoid generating a long-click
    public static int MILLIS_VIBRATE_LONGCLICK=80; // Vibrate time waiting for a dialog
	
    /*
	 * Related to SWIPE EVENTS, define object sensibility
	 */
	public static final int SWIPE_DIST = 100; // Minimun required screen distance to consider a swipe
	
	/**
	 * The value is in meters, just above MIN_GPS_ACCURACY_METERS.
	 */
	public static float  GPS_MIN_PRECISION = 11; // Precision requerida para iniciar
	
	public static final int SEC_INTERVAL_VMG = 5; // Intervalo en segundos de actualización del valor VMG
	
	protected static final int INTERVAL_LOCK = 1500; // Intervalo necesario entre 2 bloqueos o desbloqueos para considerarlo s oporte
	protected static final int INTERVAL_EXIT = 4000; // Intervalo necesario entre 2 bloqueos o desbloqueos para considerarlo s oporte
}
