/*
 * Draws the main instrument screen as a custom View and keeps the map overlays in step with the
 * same navigation state. updatePosition stores the boat, waypoints, legs, track, start line and
 * chronometer, chooses map, zoom or normal mode, and invalidates. onDraw then lays out the dial
 * and KPI rows once on the first draw, resizes the grid and fonts when the mode changes, and
 * paints one of three things: a compass dial with KPI boxes, a five-row KPI list, or, in map mode,
 * no dial while it pushes the state into the lines overlay and the OSM bitmap overlay. The add and
 * remove overlay methods edit the MapView's overlay list, and most of them repeat the change on
 * the activity's map view controller. setMyMapView must run before any overlay method or the first
 * draw, because it sets the activity, the overlay list and the lines overlay. A touch listener
 * turns long presses into KPI dialogs and horizontal swipes into window changes.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.meldavia.maps.MapOverlay;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TheFastTrackView extends View {
	/**
	 * Owning activity, set in setMyMapView. Drawing, KPI lookup, preferences and the map view
	 * controller are all reached through it, so it must be set before onDraw or any overlay method
	 * runs.
	 */
	TheFastTrackActivity mTFT;
	Context parentContext;
	MapView myMapView;
	/**
	 * Created by addLinesOverlay and refreshed on every map-mode draw with the boat, track, route,
	 * legs, waypoints, start line and loaded tracks.
	 */
	MapOverlay myMapLinesBoatOverlay;
	/**
	 * Only gates the log line in RumboRelativoBarco.
	 */
	Boolean debug = false;
	MapController mc;

	/**
	 * Radius in pixels of the dial. It is computed on the first draw and used by every radial
	 * line, the angle marks, the arc rectangle and the text placed relative to the dial centre.
	 */
	int radioConsola = 0;
	/**
	 * Width of the leg-info box drawn by drawLegInfo: half the view width minus margen.
	 */
	int sqWidth = 0;
	/**
	 * Subtracted from the measured height when altoPantallaPixels is computed on the first draw.
	 */
	int altoButtonBar = 0;
	/**
	 * Extra top offset added to the label of row 1 only. It is the action bar height in zoom mode
	 * and 0 in normal and map modes.
	 */
	int marginTop = 0;
	/**
	 * Layout metrics. altoLinea is the height of one KPI row, centroX and centroY are the dial
	 * centre, and altoPantallaPixels is the usable height that the KPI rows are stacked up from.
	 */
	int margen, altoLinea, margenLinea = 5, altoPantallaPixels, anchoPantallaPixels, centroX, centroY, centroPantallaX, centroPantallaY;
	/**
	 * Copies of the map-mode row layout taken on the first draw. getScreenHeight reads these, so
	 * the zoom-mode changes to altoLinea do not affect the map height it reports.
	 */
	int altoPantallaPixelsMap, altoLineaMap, numFilasMap;


	/**
	 * KPI grid: 2 by 2 in normal and map modes, 5 rows by 1 column in zoom mode, set by
	 * setScreenDimmensions.
	 */
	int numFilas = 2;
	int numCols = 2;	
	int textColor = android.graphics.Color.BLACK;
	int chronoTextColor = Color.LTGRAY;
	int backGroundColor = android.graphics.Color.BLACK;
	/**
	 * updatePosition writes currentMode; onDraw compares it with previousMode to decide whether
	 * fonts and grid must be resized. The two start out different, so the first draw always
	 * resizes.
	 */
	int currentMode = ZOOM_MODE;
	int previousMode = NORMAL_MODE;
	/**
	 * Finger position recorded on ACTION_DOWN. It is read on ACTION_UP to detect a swipe, and by
	 * mLongPressed to find the touched row.
	 */
	private int lastTouchX = 0;
	private int lastTouchY = 0;

	/**
	 * False means the next map-mode draw animates the map to the boat once. The zoom draw, the
	 * sailing dial and animateToBoat reset it.
	 */
	Boolean positioned = false;

	/**
	 * NORMAL_MODE, ZOOM_MODE and MAP_MODE are the values of currentMode. TrkStart and WPT are
	 * overlay type codes passed to MyItemizedOverlayList.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int ZOOM_MODE = 1;
	private static final int MAP_MODE = 2;
	private static final int TrkStart = 3;
	private static final int WPT = 0;
	private static final int TRKPT_TS = 1;
	/**
	 * Format selector for milisToDate, together with TRKPT_TS; it shares the value 0 with WPT but
	 * is used in a different context.
	 */
	private static final int FILE_NAME = 0;

	/**
	 * Compared with raceChrono.getCurrentStatus(); only RUNNING is tested in this view.
	 */
	static int STOPPED = 0;
	static int RUNNING = 1;


	/**
	 * Index into myWptList of the waypoint being sailed to, or -1 for none. Every method that
	 * indexes the list with it either checks for a value of at least 0 first or is only reached
	 * when one is set.
	 */
	int currentWpt = -1;
	List<TrkPt> myTrkPtList;

	List<Leg> myLegList;
	Location myLoc;


	private Paint paintMarcacion = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLinea = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintChrono = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLetraPeq = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLetraGrande = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint unitsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLineaIndBordo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLetraIndBordo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintTituloIndBordo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintAlert = new Paint(Paint.ANTI_ALIAS_FLAG);


	/**
	 * Nautical helper used to normalise angles and to compute bearings and bearing differences.
	 */
	FuncionesNauticas myFN = new FuncionesNauticas();

	/**
	 * Text scale factor, scaledDensity divided by 1.5, set in escaladoFuentes. For example, a
	 * scaledDensity of 3.0 gives 2.0, so the 28-unit small font becomes 56 px. bitmapScale holds
	 * the plain density and is used to size the boat icon.
	 */
	float escalado = 1;
	float bitmapScale = 1;

	Boat myBoat;
	StartLine myStartLine;

	List<Waypoint> myWptList;

	/**
	 * The MapView's own overlay list, taken in setMyMapView. Adding to or removing from it changes
	 * what the map draws.
	 */
	List<Overlay> myMapOverlayList = null;
	MyItemizedOverlayList myLegOverlayList = null;
	MyItemizedOverlayList myWptOverlayList = null;
	MyItemizedOverlayList myTTLOverlayList = null;
	MyItemizedOverlayList myTrackStartOverlayList = null;

	/**
	 * The layout depends on the measured size, which is only known once drawing starts, so it is
	 * computed once on the first onDraw.
	 */
	private boolean firstDraw = true;

	/**
	 * Bounding square of the dial, used by drawArc in paintLCTStart; setRectStartLine rebuilds it
	 * from centroX, centroY and radioConsola.
	 */
	private RectF	miRectF  = new RectF(0,0,100,100);
	MyChronometer raceChrono;	



	/**
	 * Zoom level seen on the previous map-mode draw. Crossing Constants.ZOOM_WPT_CHANGE in either
	 * direction rebuilds the waypoint overlay so its icon matches the zoom. It starts at 0, so the
	 * first map draw at a zoom above the threshold also triggers a rebuild.
	 */
	int prevZoom = 0; 
	/**
	 * When true, the touch listener only recolours the lock button and ignores swipes and long
	 * presses.
	 */
	private boolean screenLocked = false;




	/**
	 * Every constructor only configures the paints through init; text sizes and layout wait for
	 * the first draw.
	 */
	public  TheFastTrackView(Context context) {
		super(context);
		init();
	}

	public TheFastTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TheFastTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public int getAnchoPantallaPixels() {
		return anchoPantallaPixels;
	}
	public int getAltoPantallaPixels() {
		return altoPantallaPixels;
	}


	public boolean isScreenLocked() {
		return screenLocked;
	}
	public void setScreenLocked(boolean screenLocked) {
		this.screenLocked = screenLocked;
	}
	/**
	 * Drops the leg markers from the map, clears the leg list held by the lines overlay and tells
	 * the controller. It needs setMyMapView to have run, because it uses myMapOverlayList,
	 * myMapLinesBoatOverlay and mTFT.
	 */
	public void removeLegOverlay() {
		myMapOverlayList.remove(myLegOverlayList);
		myLegOverlayList = null;
		myMapLinesBoatOverlay.setLegList(null);

		mTFT.mMapViewController.removeLegItemizedOverlay();

		// Reload the map if it is visible and of type 3
		if (mTFT.mapOn && mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM){
			// The OSM map is deactivated and then activated again at the boat's location, rather
			// than just being invalidated.
			mTFT.mMapViewController.desactivateMap();
			mTFT.mMapViewController.activateMap(myBoat.getLocation());
		}


	}
	/**
	 * Places a marker at the start of the new leg, but the marker's text describes the leg before
	 * it. With 3 legs in myLegList, the marker is titled with number 2 and its snippet comes from
	 * index 1. myLegList must therefore hold at least two legs.
	 */
	public void addLegOverLay(Leg _newLeg, Context _context) {

		// Code for Leg Start icon
		GeoPoint point = new GeoPoint((int) (_newLeg.getStartLatitude() * 1E6), (int) (_newLeg.getStartLongitude()  * 1E6));
		int currentLeg = myLegList.size()-2;
		LegInfo myLI = new LegInfo(myLegList.get(currentLeg), false, _context);
		OverlayItem overlayitem = new OverlayItem(point, parentContext.getString(R.string.st_leg_overlay) + " " + String.valueOf(myLegList.size() -1) , myLI.printLegInfo());
		// The leg overlay is created lazily with the marker1 icon on the first leg after a
		// removal, then appended to the map's overlays.
		if (myLegOverlayList == null) {
			Drawable drawable = this.getResources().getDrawable(R.drawable.marker1);
			myLegOverlayList = new MyItemizedOverlayList(drawable, parentContext);
			myMapOverlayList.add(myLegOverlayList);
		}

		myLegOverlayList.addOverlay(overlayitem);	
		mTFT.mMapViewController.addLegOvelayItem(myLegList);

	}
	/**
	 * The icon is chosen from the current MapView zoom: at or below Constants.ZOOM_WPT_CHANGE the
	 * far icon is used. The new overlay gets type WPT, the current waypoint list and this view.
	 */
	public void addWptItimizedOverlay (){

		Drawable drawable = this.getResources().getDrawable(R.drawable.wpt);
		if (myMapView.getZoomLevel() <= Constants.ZOOM_WPT_CHANGE) drawable = this.getResources().getDrawable(R.drawable.wpt_far);

		myWptOverlayList = new MyItemizedOverlayList(drawable, parentContext, WPT, myWptList, this);
		myMapOverlayList.add(myWptOverlayList);
	}
	/**
	 * Nulling the reference makes the next addWptOverLay build a fresh overlay with the icon for
	 * the current zoom.
	 */
	public void removeWptItimizedOverlay (){
		myMapOverlayList.remove(myWptOverlayList);
		myWptOverlayList = null;

	}
	/**
	 * Same pattern as the waypoint overlay, but with type TrkStart and the green icon.
	 */
	public void addTrackStartItimizedOverlay (){

		Drawable drawable = this.getResources().getDrawable(R.drawable.wpt_green);

		myTrackStartOverlayList = new MyItemizedOverlayList(drawable, parentContext, TrkStart, myWptList, this);
		myMapOverlayList.add(myTrackStartOverlayList);	
	}
	public void removeTrackStartItimizedOverlay (){
		myMapOverlayList.remove(myTrackStartOverlayList);
		myTrackStartOverlayList = null;
	}

	/**
	 * Rebuilds the waypoint markers from scratch. The old overlay is removed, the lines overlay
	 * gets the new list, and each waypoint is re-added; the first addWptOverLay recreates the
	 * overlay with the icon for the current zoom. The map-mode zoom-threshold check relies on this
	 * to swap icons.
	 */
	public void updateWptItimizedOverlay(List<Waypoint> _myWptList) {

		removeWptItimizedOverlay();
		resetOverlayWptList(_myWptList);
		myWptList = _myWptList;
		for (int i=0; i < _myWptList.size(); i++) {
			addWptOverLay(_myWptList.get(i), _myWptList.size(), parentContext);
		}

		mTFT.mMapViewController.addWptOvelayItem(mTFT.getWptList());

		Log.d("TFT", "TFTView. UpdateWptItimizedOverlay");
	}
	/**
	 * Builds one marker whose snippet shows latitude and longitude in the user's chosen degree
	 * format, creating the overlay first if needed, then refreshes the controller's waypoint items
	 * from the activity's list.
	 */
	public void addWptOverLay(Waypoint _newWpt, int _currentWpt, Context _context) {

		GeoPoint point = new GeoPoint((int) (_newWpt.getLatitude() * 1E6), (int) (_newWpt.getLongitude()  * 1E6));
		OverlayItem overlayitem = new OverlayItem(point, _newWpt.getName(), "lat: " +formatCoordinates((float) _newWpt.getLatitude(),mTFT.getPreferenceDegreeType())+ "\nLon: " + formatCoordinates((float) _newWpt.getLongitude(),mTFT.getPreferenceDegreeType()));
		if (myWptOverlayList == null) {
			addWptItimizedOverlay();
		}

		myWptOverlayList.addOverlay(overlayitem);
		mTFT.mMapViewController.addWptOvelayItem(mTFT.getWptList());
	}
	/**
	 * Uses the first point of track manager _currentTM as the marker position, so that track must
	 * hold at least one point.
	 */
	public void addTrackStartOverLay(LoadedTracksManager _mLTM, int _currentTM,Context _context) {

		Waypoint _newWpt = _mLTM.getTrackManager(_currentTM).getMyTrkPtListElement(0).getAsWaypoint();
		GeoPoint point = new GeoPoint((int) (_newWpt.getLatitude() * 1E6), (int) (_newWpt.getLongitude()  * 1E6));
		OverlayItem overlayitem = new OverlayItem(point, _mLTM.getTrackManager(_currentTM).getName(), "lat: " +formatCoordinates((float) _newWpt.getLatitude(),mTFT.getPreferenceDegreeType())+ "\nLon: " + formatCoordinates((float) _newWpt.getLongitude(),mTFT.getPreferenceDegreeType()));
		if (myTrackStartOverlayList == null) {
			addTrackStartItimizedOverlay();
		}

		myTrackStartOverlayList.addOverlay(overlayitem);
		mTFT.mMapViewController.addTrackStartOvelayItem();
	}
	/**
	 * Rebuilds the track-start overlay: the old one is dropped and one marker is added for the
	 * first point of each track still in _mLTM. A track that was removed disappears simply by not
	 * being re-added. With an empty _mLTM no overlay is created, and myTrackStartOverlayList stays
	 * null.
	 */
	public void removeTrackStartOverLay(LoadedTracksManager _mLTM, Context _context) {

		removeTrackStartItimizedOverlay();
		for (int i=0; i < _mLTM.size(); i++){
			Waypoint _newWpt = _mLTM.getTrackManager(i).getMyTrkPtListElement(0).getAsWaypoint();
			GeoPoint point = new GeoPoint((int) (_newWpt.getLatitude() * 1E6), (int) (_newWpt.getLongitude()  * 1E6));
			OverlayItem overlayitem = new OverlayItem(point, _mLTM.getTrackManager(i).getName(), "lat: " +formatCoordinates((float) _newWpt.getLatitude(),mTFT.getPreferenceDegreeType())+ "\nLon: " + formatCoordinates((float) _newWpt.getLongitude(),mTFT.getPreferenceDegreeType()));
			if (myTrackStartOverlayList == null) {
				addTrackStartItimizedOverlay();
			}

			myTrackStartOverlayList.addOverlay(overlayitem);
		}
		mTFT.mMapViewController.addTrackStartOvelayItem();
	}
	/**
	 * Returns an empty string for a format code that matches none of the three cases.
	 */
	public String formatCoordinates(float _coordinate, int _fmt) {
		String _retVal="";
		switch (_fmt){
		case (Constants.FMT_DECIMAL_DEGREES):
			_retVal = com.meldavia.util.StringFormaters.degreesToDecimalDegrees(_coordinate);
			break;
		case (Constants.FMT_DECIMAL_MINUTES):
			_retVal = StringFormaters.degreesToDecimalMinutes(_coordinate);
			break;
		case (Constants.FMT_DECIMAL_MINUTES_SECONDS):
			_retVal = StringFormaters.degreesToSeconds(_coordinate);
			break;		
		}
		return _retVal;
	}

	/**
	 * Requires a non-null myStartLine. A new start-line overlay is created and added on every
	 * call, with one marker for each of the two buoys (indices 0 and 1), labelled with coordinates
	 * cut to 4 decimals.
	 */
	public void updateTTLWpt ()  {

		Drawable drawableBase =  this.getResources().getDrawable(R.drawable.start32);
		myTTLOverlayList = new MyItemizedOverlayList(drawableBase, parentContext);
		myMapOverlayList.add(myTTLOverlayList);
		myMapLinesBoatOverlay.setMyStartLine(myStartLine);

		for (int i=0; i < 2;i++ ) {
			GeoPoint point = new GeoPoint((int) (myStartLine.getBuoy(i).getLatitude() * 1E6), (int) (myStartLine.getBuoy(i).getLongitude() * 1E6));
			OverlayItem overlayitem = new OverlayItem(point, "Start Line Buoy ", "lat: " + FormateaFloat((float) myStartLine.getBuoy(i).getLatitude(),4) + "\u00ba\nLon: " + FormateaFloat((float) myStartLine.getBuoy(i).getLongitude(),4)+"\u00ba");

			myTTLOverlayList.addOverlay(overlayitem);
		}

		mTFT.mMapViewController.addTTLOvelayItem(myStartLine);
	}
	/**
	 * Removes the start-line markers and rebuilds the waypoint markers. It then re-sends the
	 * current start line to the overlays, or clears it when myStartLine is null. The OSM overlay
	 * only receives a non-null line when the map window is the active one.
	 */
	public void removeTTLWpt ()  {

		myMapOverlayList.remove(myTTLOverlayList);

		removeWptItimizedOverlay();

		mTFT.mMapViewController.removeTTLItemizedOverlay();

		if (myStartLine != null) {
			if (mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM
					&& mTFT.getWindowIndex() == TheFastTrackActivity.INDEX_MAP 
					&& mTFT.mMapViewController.mMapBitmapsOverlayOSM != null) {
				mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMyStartLine(myStartLine);
			}
			
			myMapLinesBoatOverlay.setMyStartLine(myStartLine);
		}
		else {
			if (mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM
					&& mTFT.mMapViewController.mMapBitmapsOverlayOSM != null){
				mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMyStartLine(null);
			}
			myMapLinesBoatOverlay.setMyStartLine(null);
		}

		// The waypoint overlay was just removed and nulled, so the first addWptOverLay here
		// recreates it.
		for (int i=0; i < myWptList.size(); i++) {
			addWptOverLay(myWptList.get(i), i, parentContext);
		}
	}

	/**
	 * The lines overlay is sized from the full display metrics, not from this view's measured
	 * size.
	 */
	public void addLinesOverlay ()  {
		DisplayMetrics metrics = new DisplayMetrics();
		mTFT.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		myMapLinesBoatOverlay = new MapOverlay(mTFT, parentContext, metrics.widthPixels, metrics.heightPixels);
		myMapOverlayList.add(myMapLinesBoatOverlay);

	}
	/**
	 * Location overlay that also keeps the latest fix as a microdegree GeoPoint (0,0 until the
	 * first fix) and forces the map to redraw on every location change.
	 */
	public class MyCustomLocationOverlay extends MyLocationOverlay{

		MapView mMapView = null;
		GeoPoint miLocalizacion = new GeoPoint(0, 0);

		public MyCustomLocationOverlay(Context ctx, MapView mapView) {
			super(ctx, mapView);
			this.mMapView = mapView; 
		}

		@Override
		public void onLocationChanged(Location loc) {
			super.onLocationChanged(loc);

			miLocalizacion = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
			mMapView.invalidate();
		}
	}
	/**
	 * Replaces the waypoint list that the lines overlay draws from; it needs myMapLinesBoatOverlay
	 * from setMyMapView.
	 */
	public void resetOverlayWptList (List<Waypoint> _myWptList) {
		myMapLinesBoatOverlay.setWptList(_myWptList);
	}
	/**
	 * Both of these forward the waypoint index unchanged to the activity.
	 */
	public void deleteWaypoint(int i){
		mTFT.deleteWaypoint(i);
	}
	public void sailToWaypoint(int i){
		mTFT.sailToWaypoint(i);
	}

	/**
	 * Must be called before any overlay method or the first draw. It stores the activity and map,
	 * sets an initial zoom of 17, takes the map's live overlay list, and adds the lines overlay to
	 * it.
	 */
	public void setMyMapView(MapView _myMapView, Context _parentContext, TheFastTrackActivity _TFT) {
		mTFT = _TFT;
		this.parentContext = _parentContext;
		this.myMapView = _myMapView;
		this.mc = this.myMapView.getController();
		mc.setZoom(17); 


		myMapOverlayList = myMapView.getOverlays();

		addLinesOverlay();
	}
	/**
	 * Valid only while currentWpt is at least 0 and within myWptList.
	 */
	public String getCurrentWptName () {
		return this.myWptList.get(getCurrentWpt()).getName();
	}
	public int getCurrentWpt() {
		return currentWpt;
	}
	/**
	 * Stores the index without a range check; the result is always true.
	 */
	public boolean setCurrentWpt(int _currentWpt) {
		this.currentWpt = _currentWpt;
		return true;
	}
	/**
	 * Sets colour, stroke, style and alignment for each paint. Text sizes are left to
	 * escaladoFuentes and setScreenDimmensions, which run on the first draw.
	 */
	private void init() {
		paintMarcacion.setStrokeWidth(2f);
		paintMarcacion.setColor(android.graphics.Color.BLACK);
		paintMarcacion.setTextAlign(Align.CENTER);

		paintLinea.setStrokeWidth(1f);
		paintLinea.setColor(Color.DKGRAY);
		paintLinea.setColorFilter(null);
		paintLinea.setStyle(Style.STROKE);

		paintChrono.setStrokeWidth(0f);
		paintChrono.setColor(Color.DKGRAY);

		paintLetraPeq.setStrokeWidth(1f);
		paintLetraPeq.setColor(android.graphics.Color.BLACK);
		paintLetraPeq.setTextAlign(Align.CENTER);

		unitsPaint.setStrokeWidth(1f);
		unitsPaint.setColor(android.graphics.Color.BLACK);
		unitsPaint.setTextAlign(Align.LEFT);

		paintLetraGrande.setStrokeWidth(1f);
		paintLetraGrande.setColor(android.graphics.Color.BLACK);
		paintLetraGrande.setTextAlign(Align.CENTER);

		paintLineaIndBordo.setStrokeWidth(2f);
		paintLineaIndBordo.setColor(Color.RED);
		paintLineaIndBordo.setColorFilter(null);
		paintLineaIndBordo.setStyle(Style.STROKE);

		paintLetraIndBordo.setStrokeWidth(1f);
		paintLetraIndBordo.setColor(android.graphics.Color.BLACK);
		paintLetraIndBordo.setTextAlign(Align.LEFT);

		paintTituloIndBordo.setStrokeWidth(1f);
		paintTituloIndBordo.setColor(android.graphics.Color.BLACK);
		paintTituloIndBordo.setTypeface(Typeface.DEFAULT_BOLD);
		paintTituloIndBordo.setTextAlign(Align.CENTER);

		paintAlert.setStrokeWidth(2);
		paintAlert.setColor(Color.rgb(131, 44, 42));
		paintAlert.setTextAlign(Align.CENTER);

	}
	/**
	 * Takes the size offered by each measure spec, whatever the mode, so the view fills the space
	 * its parent gives it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));

	}
	/**
	 * Square of side 2 × radioConsola centred on the dial. It must be rebuilt whenever the centre
	 * or the radius changes, or the start-line arc will be drawn in the wrong place.
	 */
	private void setRectStartLine () {
		miRectF  = new RectF(
				this.centroX - this.radioConsola,
				this.centroY - this.radioConsola,
				this.centroX + this.radioConsola,
				this.centroY + this.radioConsola);
	}
	/**
	 * The layout block runs once, then the mode check resizes fonts and the grid, then the mode
	 * picks what is painted. Normal and zoom modes paint on this canvas; map mode mostly updates
	 * overlays and invalidates the map.
	 */
	@Override  
	protected void onDraw(Canvas canvas) {
		if (firstDraw)
		{
			escaladoFuentes();

			margen = 10;
			// With escalado 1 and margenLinea 5, altoLinea is 5 + 28 + 5 + 36 + 5 = 79 px.
			altoLinea = margenLinea + (int) paintLetraPeq.getTextSize() + margenLinea + (int) paintLetraGrande.getTextSize() + margenLinea;


			anchoPantallaPixels = this.getMeasuredWidth();
			altoPantallaPixels = this.getMeasuredHeight() - altoButtonBar;

			// Calcula centro TFT view
			centroPantallaY = anchoPantallaPixels / 2;
			centroPantallaX = altoPantallaPixels / 2;



			// Calcula centro 
			centroX = anchoPantallaPixels / 2;
			// The dial centre sits halfway down the space above the numFilas KPI rows. For a
			// height of 1000 and 2 rows of 79, centroY = (1000 − 158) / 2 = 421.
			centroY = (altoPantallaPixels  - (altoLinea * numFilas)) / 2;

			// The radius is limited by whichever side is tighter. For a width of 720, a height of
			// 1000 and a 100 px action bar, 720 < 900, so radioConsola = 360 − 10 = 350; otherwise
			// it is half the height minus the action bar height.
			if (anchoPantallaPixels < altoPantallaPixels - mTFT.tvActionBar.getMeasuredHeight()) {
				radioConsola = anchoPantallaPixels / 2 - margen ;
			}
			else {
				radioConsola = altoPantallaPixels / 2 - mTFT.tvActionBar.getMeasuredHeight() ;
			}


			// Ajusta si rotulo excede arriba la consola
			if ( centroY - radioConsola - paintMarcacion.getTextSize() < 0)  radioConsola = (int) (centroY - paintMarcacion.getTextSize() - margen);



			sqWidth = (anchoPantallaPixels / 2)  - margen;

			// The map-mode row layout is captured here, before zoom mode can change altoLinea.
			altoPantallaPixelsMap = altoPantallaPixels;
			altoLineaMap = altoLinea;
			numFilasMap = 2;

			setRectStartLine ();


			firstDraw = false;
		}
		// Resizes the fonts and grid before painting whenever the mode changed since the last
		// draw.
		if (currentMode != previousMode){
			setScreenDimmensions();
		}
		previousMode = currentMode;
		switch(currentMode) {
		case NORMAL_MODE:
				// LCT view types 0 and 1 draw the rose dial, 2 the waypoint-relative sailing dial,
				// and 10 the start-line dial. Any other value paints nothing in normal mode.
				int lctViewType = mTFT.mDisplayManager.getLCTViewType();
				switch (lctViewType){
				case (0) :
				case (1) :
					paintLCTLand(canvas); 
					// The listener is attached again on each draw because the OSM map branch sets
					// it to null.
					this.setOnTouchListener(zoomTouchListener);
					break;
				case (2) :
					paintLCTSailing(canvas); 
					this.setOnTouchListener(zoomTouchListener);
					break;
				case (10) :
					paintLCTStart(canvas); this.setOnTouchListener(zoomTouchListener);
					break;
				}
			break;
		case ZOOM_MODE:
			// Zoom mode shows the five-row KPI list; positioned is cleared so that the next switch
			// to map mode recentres on the boat.
			DibujaIndicadoresZoom(canvas, queryStackLeg(1));
			positioned = false;
			this.setOnTouchListener(zoomTouchListener);
			break;
		case MAP_MODE:    
			if (mTFT.mapKPIManager.isVisible()) {
				mTFT.mapKPIManager.updateKPITable();
			}
			// Lay-line angles and length are pushed to both overlays only when the preference is
			// on.
			if(mTFT.getPreferenceShowLayLines()){
				myMapLinesBoatOverlay.setLayLineAngles(mTFT.getPreferenceUpWindAngle(), mTFT.getPreferenceDownWindAngle(), mTFT.getPreferenceShowLayLines(),mTFT.getPreferenceLayLinesLength());

				if(mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM
						&& mTFT.mMapViewController.mMapBitmapsOverlayOSM != null) 
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setLayLineAngles(mTFT.getPreferenceUpWindAngle(), mTFT.getPreferenceDownWindAngle(), mTFT.getPreferenceShowLayLines(),mTFT.getPreferenceLayLinesLength());
			}
			
			// The map is animated to the boat once per entry into map mode; the callback clears
			// the activity's map-moved flag when the animation finishes.
			if(!positioned ) {
				GeoPoint boatGeoPoint = new GeoPoint((int)(myBoat.getLatitude() * 1E6), (int)(myBoat.getLongitude() * 1E6));
				mc.animateTo(boatGeoPoint, new Runnable(){
						@Override
						public void run() {
							mTFT.setMapMoved(false);
						}
					}
		    	  );
				positioned = true;
			}

			myMapLinesBoatOverlay.setBoat(myBoat);
			myMapLinesBoatOverlay.setMyTrkPtList(myTrkPtList);
			
			myMapLinesBoatOverlay.setMyRouteMgr(mTFT.mRouteMgr);

			// Legs are only handed to the overlay when at least one exists, so an empty list never
			// replaces the previous one here.
			if(myLegList.size()>0){ 
				myMapLinesBoatOverlay.setLegList(myLegList);
			}


			if (myWptList.size() > 0) {
				int curZoom;
				
				// The OSM controller and the MapView track their zoom separately, so the zoom is
				// read from whichever map type is showing.
				if (mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM)
					curZoom = mTFT.mMapViewController.getZoomLevel();
				else
					curZoom = myMapView.getZoomLevel();
				if (prevZoom > Constants.ZOOM_WPT_CHANGE && curZoom <= Constants.ZOOM_WPT_CHANGE
						|| prevZoom <= Constants.ZOOM_WPT_CHANGE && curZoom > Constants.ZOOM_WPT_CHANGE) mTFT.myView.updateWptItimizedOverlay(mTFT.getWptList());
				prevZoom = curZoom;


				myMapLinesBoatOverlay.setWptList(myWptList);
				myMapLinesBoatOverlay.setCurrentWpt(this.getCurrentWpt() );
			}



			if (myStartLine != null) {

				// In map mode the start-line distance, chronometer and time-to-line text is drawn
				// on this view, starting two small-text lines below the dial centre.
				paintInfoTTL(canvas, (int) (this.centroY + paintLetraPeq.getTextSize() * 2));

			}


			if (mTFT.mLoadedTracksMgr.size()>0) {
				myMapLinesBoatOverlay.setmLTM(mTFT.mLoadedTracksMgr);
			}
			// For OSM maps the bitmap overlay receives the same state as the lines overlay, the
			// controller is invalidated instead of the MapView, and this view stops handling
			// touches.
			if(mTFT.mMapViewController.getCurrentMapViewType() == Constants.MAP_OSM) {
				if (mTFT.mMapViewController.mMapBitmapsOverlayOSM != null) {
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setBoat(myBoat);
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMyTrkPtList(myTrkPtList);
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMyRouteMgr(mTFT.mRouteMgr);

					if(myLegList.size()>0){ 
						mTFT.mMapViewController.mMapBitmapsOverlayOSM.setLegList(myLegList);
					}


					if (myWptList != null) {
						mTFT.mMapViewController.mMapBitmapsOverlayOSM.setWptList(myWptList);
					}
					if (myWptList.size() > 0)
						mTFT.mMapViewController.mMapBitmapsOverlayOSM.setCurrentWpt(this.getCurrentWpt() );

					if (myStartLine != null)
						mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMyStartLine(myStartLine);
					if (mTFT.mLoadedTracksMgr.size()>0) {
						mTFT.mMapViewController.mMapBitmapsOverlayOSM.setmLTM(mTFT.mLoadedTracksMgr);
					}
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setNauticalChart(mTFT.mMapViewController.getNauticalChart());
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setResizedBitmap(mTFT.mMapViewController.getResizedBitmap());
					mTFT.mMapViewController.mMapBitmapsOverlayOSM.setMapViewController(mTFT.mMapViewController);
				}
				mTFT.mMapViewController.invalidate();

				this.setOnTouchListener(null);
			} 
			else {
				myMapView.invalidate();
			}
			break;
		default:
			break;

		}

	}
	/**
	 * Returns the full map-mode height when _complete is true; otherwise it subtracts the KPI
	 * rows. With 1000 px and 2 rows of 79, that is 842.
	 */
	public int getScreenHeight(Boolean _complete) {
		int retValue;
		if (_complete) retValue = altoPantallaPixelsMap;
		else 		 retValue = altoPantallaPixelsMap - (altoLineaMap * numFilasMap);
		return retValue;
	}
	/**
	 * The next map-mode draw will animate the map to the boat.
	 */
	public void animateToBoat() {
		positioned = false;
	}	
	/**
	 * Entry point for each position update. It stores the passed references, picks the mode (map
	 * takes priority over zoom, and zoom over normal), and calls invalidate so that onDraw
	 * repaints with the new state.
	 */
	public void updatePosition(Boat _myBoat, List<Waypoint> _myWptList, int _currentWpt, List<Leg> _myLegList, List<TrkPt> _myTrkPtList, StartLine _myStartLine, Location _myLoc, MyChronometer _raceChrono, Boolean _mapOn, Boolean _zoomOn ) {
		myBoat = _myBoat;
		myWptList = _myWptList;
		setCurrentWpt(_currentWpt);
		myLegList = _myLegList;
		myTrkPtList = _myTrkPtList;
		myStartLine = _myStartLine;
		myLoc = _myLoc;
		raceChrono = _raceChrono;
		if (_mapOn) currentMode = MAP_MODE;
		else if (_zoomOn) currentMode = ZOOM_MODE;
		else currentMode = NORMAL_MODE;


		invalidate();
	}
	/**
	 * Both factors come from the display metrics. Each base size is multiplied by escalado: at
	 * scaledDensity 1.5 the alert text is 86 px, and at 3.0 it is 172 px.
	 */
	public void escaladoFuentes(){

		escalado = (float) (this.getResources().getDisplayMetrics().scaledDensity/1.5);
		bitmapScale = this.getResources().getDisplayMetrics().density ;
		paintMarcacion.setTextSize(40 * escalado);
		paintLetraPeq.setTextSize(28 * escalado);
		paintLetraGrande.setTextSize(36 * escalado);
		unitsPaint.setTextSize(32 * escalado);
		paintLetraIndBordo.setTextSize(25 * escalado);
		paintTituloIndBordo.setTextSize(26 * escalado);
		paintAlert.setTextSize(86 * escalado);
	}

	/**
	 * Vertical line from the centre to the top of the rim, the screen-up reference that the
	 * relative bearings are measured from.
	 */
	public void DibujaLineaRumboPpal(Canvas _canvas) {
		_canvas.drawLine(centroX, centroY, centroX, centroY - radioConsola, paintLinea);
	}
	/**
	 * Draws ticks every 5° between −limit and +limit. Multiples of 10 start at 0.90 of the radius
	 * and the others at 0.95. At ±45 a label shows the waypoint's bearingFSL plus that offset, but
	 * only when there is no start line. Angles go from degrees to radians with the factor
	 * 3.14/180.
	 */
	public void drawReferenceAngleMarks (Canvas _canvas, int limit) {
		Matrix mat = new Matrix();
		mat.reset();
		mat.setRotate(45, paintLetraPeq.getTextSize() / 2, paintLetraPeq.getTextSize() / 2);

		for (int i = limit * -1; i <= limit; i = i+5) {

			double markLen = 0.95;
			if (i % 10 == 0) markLen = 0.90;


			if (i % 45 == 0 && i!= 0 && myStartLine == null){
				// Indexes myWptList with the current waypoint, so this label needs currentWpt of
				// at least 0; start mode never reaches it because myStartLine is set there.
				_canvas.drawText(FormateaRumbo((int) myFN.AjustaRumbo(myWptList.get(getCurrentWpt()).getBearingFSL() + i)), 
						(float) (centroX +  radioConsola * Math.sin(i * 3.14/180.0)), 
						(float) (centroY - radioConsola * Math.cos(i * 3.14/180.0)) - paintLetraPeq.getTextSize(), 
						paintLetraPeq);

				_canvas.drawLine((float) (centroX +  radioConsola * Math.sin(i * 3.14/180.0)), 
						4 + ((float) (centroY - radioConsola * Math.cos(i * 3.14/180.0)) - paintLetraPeq.getTextSize()), 
						(float) (centroX +  radioConsola * Math.sin(i * 3.14/180.0)), 
						(float) (centroY - radioConsola * Math.cos(i * 3.14/180.0)) - 1, 
						paintLinea);
			}

			// The tick angle is 360 − i, run through AjustaRumbo.
			DibujaLineaRumboDemora(_canvas, centroX, centroY, (int) myFN.AjustaRumbo(360 - i), (double) radioConsola, markLen, Color.rgb(166, 166, 166), 3,  'L');

		}
	}

	/**
	 * Draws a radial segment at _angulo, measured clockwise from screen-up (x uses +sin, y uses
	 * −cos). It runs from _porcentajeBlanco of the radius out to the rim. For angle 90, radius 100
	 * and 0.9, it goes from (cx+90, cy) to (cx+100, cy). A new Paint is allocated on each call.
	 */
	public void DibujaLineaRumboDemora(Canvas canvas, int _cx, int _cy, int _angulo, double _radio, double _porcentajeBlanco, int _color, int _grosor, Character _tipo) {

		Paint paintFlechas = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintFlechas.setColor(_color); 
		paintFlechas.setStrokeWidth(_grosor);

		canvas.drawLine(

				(float) (_cx + _radio * _porcentajeBlanco * Math.sin(_angulo * 3.14 / 180.0))        // x1
				, (float) (_cy - _radio * _porcentajeBlanco * Math.cos(_angulo * 3.14 / 180.0))		// y1
				, (float) (_cx + Math.sin(_angulo * 3.14 / 180.0) * _radio)        // x2
				, (float) (_cy - Math.cos(_angulo * 3.14 / 180.0) * _radio)        // y2
				, paintFlechas);



		// Type 'F' adds an arrowhead: two strokes from the rim tip back to 0.95 of the radius at
		// ±3°.
		if (_tipo == 'F') {
			canvas.drawLine(
					(float) (_cx + Math.sin(_angulo * 3.14 / 180.0) * _radio)
					, (float) (_cy - Math.cos(_angulo * 3.14 / 180.0) * _radio)
					, (float) (_cx + 0.95 * _radio * Math.sin((_angulo + 3) * 3.14 / 180.0))
					, (float) (_cy - 0.95 * _radio * Math.cos((_angulo + 3) * 3.14 / 180.0))
					, paintFlechas);
			canvas.drawLine(
					(float) (_cx + Math.sin(_angulo * 3.14 / 180.0) * _radio)
					, (float) (_cy - Math.cos(_angulo * 3.14 / 180.0) * _radio)
					, (float) (_cx + 0.95 * _radio * Math.sin((_angulo - 3) * 3.14 / 180.0))
					, (float) (_cy - 0.95 * _radio * Math.cos((_angulo - 3) * 3.14 / 180.0))
					, paintFlechas);
		}

	}




	/**
	 * Draws from the centre outward for _porcentajeLongitud of the radius, at _angulo measured
	 * clockwise from screen-up. For 0.7 and radius 350 the line is 245 px long.
	 */
	public void DibujaLineaViento(Canvas canvas, int _cx, int _cy, int _angulo, double _radio, double _porcentajeLongitud, int _color, int _grosor, Character _tipo) {

		Paint paintFlechas = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintFlechas.setColor(_color); 
		paintFlechas.setStrokeWidth(_grosor);

		canvas.drawLine(

				_cx        // x1
				, _cy		// y1
				, (float) (_cx + _radio * _porcentajeLongitud * Math.sin(_angulo * 3.14 / 180.0))        // x2
				, (float) (_cy - _radio * _porcentajeLongitud * Math.cos(_angulo * 3.14 / 180.0))        // y2
				, paintFlechas);



	}



	/**
	 * Counts back from the end of the list: 1 is the newest leg and 2 the one before. With 3 legs,
	 * _legCount 1 returns index 2. Null is returned when the list is null or _legCount exceeds its
	 * size; the callers pass 1 or 2.
	 */
	public Leg queryStackLeg (int _legCount) {
		Leg myLeg = null;
		if (myLegList == null) myLeg = null ;
		else if (_legCount > myLegList.size() || (myLegList.size() - _legCount) < 0 ) myLeg = null;
		else myLeg = myLegList.get(myLegList.size() - _legCount);
		return myLeg;
	}
	/**
	 * Acts only when the mode differs from previousMode, and updates previousMode itself. Normal
	 * and map modes use a 2×2 grid with fixed font sizes. Zoom mode splits the height below the
	 * action bar into 5 equal rows and derives the fonts from the row height: for 1000 px and a
	 * 100 px bar, altoLinea is 180, the small font 36, the large font (int)(360/3.5) = 102 and
	 * margenLinea 12.
	 */
	public void setScreenDimmensions () {
		if (this.currentMode != this.previousMode){
			previousMode = currentMode;
			switch (currentMode) {
			case NORMAL_MODE:
			case MAP_MODE:
				numCols = 2;
				numFilas = 2;
				paintLetraPeq.setTextSize(28 * escalado);
				paintLetraGrande.setTextSize(36 * escalado);
				marginTop = 0;
				// At escalado 1 the large font is 36, so margenLinea becomes 5 and altoLinea 79.
				margenLinea = (int) paintLetraGrande.getTextSize()/7;
				altoLinea = margenLinea + (int) paintLetraPeq.getTextSize() + margenLinea + (int) paintLetraGrande.getTextSize() + margenLinea;

				break;
			case ZOOM_MODE:
				numCols = 1;
				numFilas = 5;
				marginTop = mTFT.tvActionBar.getMeasuredHeight();
				altoLinea = (altoPantallaPixels - marginTop) / numFilas;
				paintLetraPeq.setTextSize(altoLinea / 5);
				paintLetraGrande.setTextSize((int) (altoLinea * 2 / 3.5));
				unitsPaint.setTextSize(altoLinea / 5);
				margenLinea = (int) paintLetraGrande.getTextSize()/8;
			// The zoom case falls through into default, which only breaks.
			default:
				break;


			}
		}
	}
	/**
	 * Only an actual change of state touches the UI. Turning night on sets dark red text, a black
	 * background and full screen, and hides the button-bar arrows, chronometer and shadow; turning
	 * it off restores them with a light grey background. The flag is stored last, so that each
	 * branch can test the old value.
	 */
	public void nightMode (boolean _night) {
		if (mTFT.nightMode && ! _night) {
			textColor = android.graphics.Color.BLACK;
			chronoTextColor = android.graphics.Color.LTGRAY;
			setBackgroundColor(Color.rgb(211, 211, 211));          

			mTFT.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mTFT.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			mTFT.buttonBarOn.setCompoundDrawablesWithIntrinsicBounds( null, mTFT.getResources().getDrawable(R.drawable.plus_new), null, null);
			mTFT.buttonBarOn.setText(mTFT.getResources().getString(R.string.bt_bb_menu));
			mTFT.buttonRightArrow.setVisibility(View.VISIBLE);
			mTFT.buttonLeftArrow.setVisibility(View.VISIBLE);
			mTFT.cronoButtonBar.setVisibility(View.VISIBLE);
			mTFT.buttonBarShadow.setVisibility(View.VISIBLE);
		}
		if (! mTFT.nightMode && _night) {
			textColor = Color.rgb(106, 49, 49);
			chronoTextColor = Color.rgb(106, 49, 49);
			setBackgroundColor(Color.BLACK);          

			mTFT.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTFT.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			mTFT.buttonBarOn.setCompoundDrawablesWithIntrinsicBounds( null, mTFT.getResources().getDrawable(R.drawable.plus_new_night), null, null);
			mTFT.buttonBarOn.setText(null);
			mTFT.buttonRightArrow.setVisibility(View.GONE);
			mTFT.buttonLeftArrow.setVisibility(View.GONE);
			mTFT.cronoButtonBar.setVisibility(View.GONE);
			mTFT.buttonBarShadow.setVisibility(View.GONE);
		}
		mTFT.nightMode = _night;
	}

	/**
	 * Fills a rectangle behind text that is assumed to be centre-aligned on _x. It spans from one
	 * text height above the baseline to 0.2 of a text height below it. The colour of _paint is
	 * left set to _textColor after the call.
	 */
	public void paintTextWithBG (Canvas _canvas,String _text,int _x, int _y, Paint _paint, int _textColor, int _bgColor ) {
		Paint pRect = new Paint();
		pRect.set(_paint);
		pRect.setStyle(Paint.Style.FILL);
		pRect.setColor(_bgColor);
		
		_canvas.drawRect((int) (_x - (_paint.measureText(_text)/2)),
				(int) (_y - _paint.getTextSize()), 
				(int) (_x + (_paint.measureText(_text)/2)), 
				(int) (_y + (_paint.getTextSize() * 0.2)),
				pRect);
		
		_paint.setColor(_textColor);
		
		_canvas.drawText(_text, _x, _y, _paint);
	}
	/**
	 * Shows the waypoint's bearingFSL when a waypoint is active and legs are being generated.
	 * Otherwise it shows the compass azimuth if the compass is active, or else the boat's GPS
	 * bearing. The number sits above the dial centre on a translucent white background.
	 */
	public void drawCompassBearing (Canvas _canvas) {
		float paintBearing;
		if (getCurrentWpt() >= 0 && mTFT.getPreferenceGenerateLegs()) {


			paintTextWithBG(_canvas, FormateaRumbo((int) myWptList.get(getCurrentWpt()).getBearingFSL()), 
					anchoPantallaPixels / 2,
					(int) (centroY - (radioConsola / 2) - paintLetraPeq.getTextSize()*2),
					paintMarcacion, Color.BLACK, 0xAAFFFFFF );
		}
		else {
			if (mTFT.isCompassActiveForUser()) {
				paintBearing = mTFT.getCompass().getAzimuth();
			}
			else {
				paintBearing = myBoat.getBearing();
			}
			
			paintTextWithBG(_canvas, FormateaRumbo((int) paintBearing), 
					anchoPantallaPixels / 2,
					(int) (centroY - (radioConsola / 2) - paintLetraPeq.getTextSize()*2),
					paintMarcacion, Color.BLACK, 0xAAFFFFFF );

		}

	}

	/**
	 * Writes the distance-to-arrival and ETA KPI lines, but only in the LCT window with an active
	 * waypoint. With legs enabled they go inside the dial above the centre; otherwise they go
	 * below the boat icon, 3.3 small-text lines down.
	 */
	public void drawDestKPIs (Canvas _canvas) {
		int boatIcon = mTFT.getDrawableMapPositionIcon(2);
		Drawable drBarcoNoRotate = getResources().getDrawable(boatIcon);
		int height;
		if (mTFT.getPreferenceGenerateLegs()){
			height = centroY - (radioConsola / 2);
		}
		else {
			height = centroY + (int)(drBarcoNoRotate.getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize() * 3.3);
		}
		if (mTFT.getWindowIndex() == TheFastTrackActivity.INDEX_LCT && getCurrentWpt() >= 0) {

			_canvas.drawText(mTFT.myKPIMgr.getKPI(Constants.KPI_DIST_ARRIVE).getFullValue(), 
					anchoPantallaPixels / 2, 
					height, 
					paintLetraPeq);
			_canvas.drawText(mTFT.myKPIMgr.getKPI(Constants.KPI_ETA).getFullValue(), 
					anchoPantallaPixels / 2, 
					height + paintLetraPeq.getTextSize(), 
					paintLetraPeq);
		}	
	}
	
	/**
	 * Fills the 2×2 grid in row-major order from lctKPISelected[0] to [3].
	 */
	public void DibujaIndicadores(Canvas _canvas) {

		KPI mKPI = new KPI();

		paintLetraPeq.setTextAlign(Align.CENTER);
		mKPI = mTFT.myKPIMgr.getKPI(mTFT.lctKPISelected[0]);
		DibujaIndicadorCuadro(_canvas, 1, 1, mKPI.name , mKPI.getFullValue(), Color.BLACK);
		mKPI = mTFT.myKPIMgr.getKPI(mTFT.lctKPISelected[1]);
		DibujaIndicadorCuadro(_canvas, 1, 2, mKPI.name , mKPI.getFullValue(), Color.BLACK);
		mKPI = mTFT.myKPIMgr.getKPI(mTFT.lctKPISelected[2]);
		DibujaIndicadorCuadro(_canvas, 2, 1, mKPI.name , mKPI.getFullValue(), Color.BLACK);
		mKPI = mTFT.myKPIMgr.getKPI(mTFT.lctKPISelected[3]);
		DibujaIndicadorCuadro(_canvas, 2, 2, mKPI.name , mKPI.getFullValue(), Color.BLACK);

	}

	/**
	 * Rows 1–3 always show KPISelected[0..2]. With no start line, row 4 shows KPISelected[3] and
	 * row 5 shows the chronometer or KPISelected[4]. With a start line, rows 4 and 5 show the time
	 * to the line and the chronometer. textColor is left set to grey after the call.
	 */
	public void DibujaIndicadoresZoom(Canvas _canvas, Leg _leg) {
		int color = textColor;

		textColor = Color.rgb(87, 87, 87);

		paintLetraPeq.setTextAlign(Align.CENTER);

		KPI mKPI = new KPI();

		for (int i =0;i < 3; i++){
			mKPI = mTFT.myKPIMgr.getKPI(mTFT.KPISelected[i]);
			DibujaIndicadorCuadroZoom(_canvas, 1 + i, 1, mKPI, textColor);
		}

		if (myStartLine==null) {

			mKPI = mTFT.myKPIMgr.getKPI(mTFT.KPISelected[3]);
			DibujaIndicadorCuadroZoom(_canvas, 4, 1, mKPI, textColor);

			if (mTFT.mSharedPreferenceManager.chronoVisible) {
				DibujaIndicadorCuadro(_canvas, 5, 1, parentContext.getString(R.string.st_chrono), formatMillis(raceChrono.getLeftMillis()), chronoTextColor);
			}
			else {
				mKPI = mTFT.myKPIMgr.getKPI(mTFT.KPISelected[4]);
				DibujaIndicadorCuadroZoom(_canvas, 5, 1, mKPI, textColor);
			}
		}

		// MODO Cuenta Atrás y cronómetro
		else {

			// secsDif is −999 when the chronometer is not running, and then no difference is
			// shown. For a time to line of 40 s with 55 s left on the chronometer, it is −15, and
			// the text turns red; zero or more turns it green.
			int secsDif = calculateDifToLine();

			color = textColor;
			String strTimeToLine =  String.valueOf(formatMillis((long)myStartLine.getTimeToLine() * 1000L)); 
			if (secsDif > -999) {
				strTimeToLine = strTimeToLine + " (" + String.valueOf(secsDif) + "'')";
				if (secsDif < 0)  color = Color.rgb(180, 0, 0);
				else color = Color.rgb(0, 116, 0);
			}
			DibujaIndicadorCuadro(_canvas, 4, 1, parentContext.getString(R.string.st_ttl), strTimeToLine, color);
			DibujaIndicadorCuadro(_canvas, 5, 1, parentContext.getString(R.string.st_chrono), formatMillis(raceChrono.getLeftMillis()), chronoTextColor);
		}



	}

	/**
	 * Row f spans from H − altoLinea·(numFilas − f + 1) to H − altoLinea·(numFilas − f). With H
	 * 1000, altoLinea 79 and 2 rows, row 1 is 842–921 and row 2 is 921–1000. Column c is centred
	 * at (2c − 1)·W/(2·numCols), which is W/4 or 3W/4. The label sits near the top of the box and
	 * the value 2·margenLinea above its bottom.
	 */
	public void DibujaIndicadorCuadro(Canvas _canvas, int _fila, int _col, String _etiq, String _valor, int _color) {
		paintLetraGrande.setColor(_color);
		paintLetraPeq.setColor(Color.rgb(173, 173, 173));
		Paint myIndPaint;
		// Row 5 is drawn with paintChrono, which keeps the default style and so fills its
		// rectangle, when it holds the chronometer; other rows are outlined with paintLinea.
		if (_fila == 5 && (mTFT.mSharedPreferenceManager.chronoVisible || myStartLine!=null)) myIndPaint = paintChrono;
		else myIndPaint = paintLinea;
		if (! mTFT.nightMode) _canvas.drawRect((_col - 1) * anchoPantallaPixels / numCols, altoPantallaPixels - altoLinea * (numFilas - _fila + 1) , anchoPantallaPixels * _col / numCols, altoPantallaPixels - altoLinea * (numFilas - _fila) , myIndPaint);
		_canvas.drawText(_etiq,  (_col * 2 - 1) * anchoPantallaPixels / (numCols*2), altoPantallaPixels - altoLinea * (numFilas - _fila + 1) + (margenLinea /2) + ((int) paintLetraPeq.getTextSize()) + (_fila == 1 ? marginTop : 0) , paintLetraPeq);
		_canvas.drawText(_valor,  (_col * 2 - 1) * anchoPantallaPixels / (numCols*2), altoPantallaPixels - altoLinea * (numFilas - _fila) - (margenLinea*2), paintLetraGrande);
	}
	
	/**
	 * Zoom rows are separated by a line from W/5 to 4W/5 on the top edge of rows 2–5, except in
	 * night mode. The unit is drawn left-aligned at the value's centre plus its width / 1.75,
	 * which lands just past the right end of the centred value.
	 */
	public void DibujaIndicadorCuadroZoom(Canvas _canvas, int _fila, int _col, KPI _mKPI, int _color) {
		paintLetraPeq.setColor(Color.rgb(173, 173, 173));
		Paint myIndPaint = paintLinea;
		paintLetraGrande.setColor(_color);
		if (_fila == 5 && myStartLine != null) myIndPaint = paintChrono;
		if (! mTFT.nightMode && _fila > 1 ) {
			myIndPaint.setColor(Color.rgb(187, 187, 187));
			_canvas.drawLine(anchoPantallaPixels / 5, altoPantallaPixels - altoLinea * (numFilas - _fila + 1) , anchoPantallaPixels * 4 / 5, altoPantallaPixels - altoLinea * (numFilas - _fila + 1) , myIndPaint);
		}
		_canvas.drawText(_mKPI.name,  (_col * 2 - 1) * anchoPantallaPixels / (numCols*2), altoPantallaPixels - altoLinea * (numFilas - _fila + 1) + (margenLinea /2) + ((int) (paintLetraPeq.getTextSize() * 1.25)) , paintLetraPeq);
		_canvas.drawText(_mKPI.value,  (_col * 2 - 1) * anchoPantallaPixels / (numCols*2), altoPantallaPixels - altoLinea * (numFilas - _fila) - (margenLinea*2), paintLetraGrande);
		_canvas.drawText(_mKPI.unit,  (_col * 2 - 1) * anchoPantallaPixels / (numCols*2) + ( (int) (paintLetraGrande.measureText(_mKPI.value) / 1.75) ), altoPantallaPixels - altoLinea * (numFilas - _fila) - (margenLinea*2) , unitsPaint);

	}
	/**
	 * Draws the value rotated 90° about the screen centre at 250·escalado. The canvas rotation is
	 * not undone, and paintLetraGrande keeps the new size and a grey colour after the call.
	 */
	public void DibujaIndicadorCuadroZoomHorizontal(Canvas _canvas, int _fila, int _col, KPI _mKPI, int _color) {
		paintLetraGrande.setTextSize(250*escalado);
		paintLetraGrande.setColor(_color);
		paintLetraGrande.setColor(Color.rgb(71, 71, 71));
		_canvas.rotate(90, anchoPantallaPixels/2, altoPantallaPixels/2);
		_canvas.drawText(_mKPI.value,  anchoPantallaPixels / 2 , anchoPantallaPixels, paintLetraGrande);
		_canvas.drawText(_mKPI.unit,  anchoPantallaPixels / 2 + ((int) (paintLetraGrande.measureText(_mKPI.value) / 1.75)), anchoPantallaPixels, unitsPaint);

	}
	public void drawLegInfo(Canvas _canvas, Leg _leg, Boolean _currentLeg ) {
		int detailLineHeight = margenLinea + (int) paintLetraIndBordo.getTextSize();
		int groupHeight = 4*detailLineHeight+4*margenLinea; 
		int startHeight = (altoPantallaPixels - (altoLinea * 2)) - groupHeight - 5;
		int height = startHeight;
		char legType = _leg.getLegType();
		LegInfo myLI = new LegInfo(_leg, _currentLeg, parentContext);
		int legDev = (int) _leg.getAvgBearing();

		String title ;

		if ((_leg.getRoute2Wpt() == getCurrentWpt()) && _leg.getRoute2Wpt() != -1) {
			int width, sqWidthStart, sqWidthEnd;
			// Legs of type 'e' go on the left, left-aligned, with their deviation mirrored; every
			// other type goes on the right, right-aligned.
			if (legType == 'e') {
				width = 10;
				paintLetraIndBordo.setTextAlign(Align.LEFT);
				sqWidthStart = 2;
				sqWidthEnd = sqWidthStart + sqWidth;
				legDev *= -1;
			}
			else {
				width = anchoPantallaPixels - 10;
				paintLetraIndBordo.setTextAlign(Align.RIGHT);
				sqWidthEnd = anchoPantallaPixels - 2;
				sqWidthStart = sqWidthEnd - sqWidth ;
			}
			// The current leg is boxed in red with black text. The previous leg is grey, and gets
			// a grey radial line at its average bearing instead of a box.
			if (_currentLeg) {
				paintLetraIndBordo.setColor(Color.BLACK);
				title = parentContext.getString(R.string.st_currentleg);
				_canvas.drawRect(sqWidthStart, startHeight -  detailLineHeight, sqWidthEnd,  startHeight + groupHeight -  detailLineHeight, paintLineaIndBordo );
			}
			else {
				paintLetraIndBordo.setColor(Color.DKGRAY);
				title = parentContext.getString(R.string.st_previousleg);
				if (!myBoat.isWindDirAuto()) {
					// With manual wind, the previous leg's line is mirrored when the boat's
					// heading differs from the wind direction by more than 90° and the deviation
					// is under 90° either way.
					if (myFN.DiferenciaRumbos((int) myBoat.getBearing(), (int) myBoat.getWindDir()) > 90 && Math.abs(legDev)<90) {
						legDev *= -1;
					}
				}
				DibujaLineaRumboDemora(_canvas, centroX, centroY, legDev, radioConsola, 0, Color.rgb(166, 166, 166), 2, 'L');

			}
			_canvas.drawText(title , (sqWidthEnd - sqWidthStart)/2 + sqWidthStart, height, paintTituloIndBordo);
			_canvas.drawText(myLI.printLegVMG(), width, height + detailLineHeight, paintLetraIndBordo);
			_canvas.drawText(myLI.printLegDev(), width, height + (detailLineHeight * 2), paintLetraIndBordo);
			_canvas.drawText(myLI.printLegDist(), width, height + (detailLineHeight * 3), paintLetraIndBordo);

		}
	}

	/**
	 * Formats a leg's VMG, average bearing and distance into strings once, at construction, in the
	 * user's unit preference. For the current leg the distance runs from the leg start to the
	 * boat's location, so myBoat must already be set; otherwise it runs from the leg start to the
	 * leg end.
	 */
	public class LegInfo {
		Leg myleg;
		Context myContext;
		String VMG;
		String legDev;
		String legDist;

		public LegInfo(Leg _leg, Boolean _currentLeg, Context _context){
			Leg mLeg = _leg;
			myContext = _context;
			KPI mVMG;
			KPI mDist;
			int legDev;
			String dev, dist, VMG;
			int units = mTFT.getPreferenceUnitsType();

			mVMG = KPIManager.formatSpeedVal(mLeg.getVmg(), units);
			VMG = mVMG.getFullValue();

			legDev = (int) mLeg.getAvgBearing();
			dev = FormateaRumbo(legDev);

			if (_currentLeg) {
				mDist = KPIManager.formatDistanceVal(mLeg.getStartLocation().distanceTo(myBoat.getLocation()), units);
			}
				else {
					mDist = KPIManager.formatDistanceVal(mLeg.getStartLocation().distanceTo(mLeg.getEndLocation()), units);	
				}
			dist = mDist.getFullValue();
			this.VMG = VMG;
			this.legDev = dev;
			legDist = dist;
		}
		/**
		 * Three lines joined by newlines; addLegOverLay uses this as the marker snippet.
		 */
		public String printLegInfo (){
			return myContext.getString(R.string.st_VMG) + ": " + VMG + "\n" + myContext.getString(R.string.st_deviance) + ": " + legDev + "\n" + myContext.getString(R.string.st_distance) + ": " + legDist;
		}
		public String printLegVMG (){
			return myContext.getString(R.string.st_VMG) + ": " + VMG;
		}
		public String printLegDev (){
			return myContext.getString(R.string.st_deviance) + ": " + legDev;
		}
		public String printLegDist (){
			return myContext.getString(R.string.st_distance) + ": " + legDist;
		}
	}


	/**
	 * Left-aligns paintLetraIndBordo and leaves it that way, then writes the view width and the
	 * fix accuracy to one decimal, or "null" when there is no location.
	 */
	public void drawDebugInfo(Canvas _canvas) {
		paintLetraIndBordo.setTextAlign(Align.LEFT);
		if (myLoc != null) _canvas.drawText( "Sp:" + this.anchoPantallaPixels + " Acc:" + FormateaFloat(myLoc.getAccuracy(), 1) , 0, this.centroY, paintLetraIndBordo);
		else _canvas.drawText( "Sp:" + String.valueOf(this.anchoPantallaPixels) + " Acc: null" , 0, this.centroY, paintLetraIndBordo);
	}
	/**
	 * Sailing and start views rotate the boat icon by its heading relative to the waypoint course;
	 * land views draw it upright. The bitmap is decoded and rotated again on each draw and scaled
	 * by bitmapScale about the dial centre. A "?" covers the boat while it has no position.
	 */
	public void DibujaBarco(Canvas canvas) {

		int boatIcon = mTFT.getDrawableMapPositionIcon(2);
		Bitmap barco;
		if (mTFT.mDisplayManager.getLCTViewType() == 2 || mTFT.mDisplayManager.getLCTViewType() == 10)
			barco = RotarImagen(boatIcon,  RumboRelativoBarco() ) ;
		else
			barco = RotarImagen(boatIcon, 0 ) ;
		Drawable drBarco = new BitmapDrawable(barco);
		Drawable drBarcoNoRotate = getResources().getDrawable(boatIcon);

		drBarco.setBounds(centroX - (int) (drBarco.getIntrinsicWidth()/2 * bitmapScale),
				centroY - (int) (drBarco.getIntrinsicHeight()/2 * bitmapScale),
				centroX + (int) (drBarco.getIntrinsicWidth()/2 * bitmapScale),
				centroY + (int) (drBarco.getIntrinsicHeight()/2 * bitmapScale));
		drBarco.draw(canvas);
		
		if (!myBoat.isLocalized()){
			canvas.drawText("?", this.centroX, this.centroY + paintAlert.getTextSize()/2, paintAlert);
		}

		if (getCurrentWpt() >= 0 ) {
			canvas.drawText(getResources().getString(R.string.st_sailing_wpt) + " " +  getCurrentWptName(), this.centroX, this.centroY + drBarcoNoRotate.getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize(), paintLetraPeq);
			
			String[] turnTypesArray ;
			// The turn labels come from the land array or the sailing array depending on the
			// profile. Turn 1 uses index 1 in red, turn 2 index 2 in green, and turn 0 leaves the
			// line empty. The colour is reset to black afterwards.
			if (mTFT.mSharedPreferenceManager.profile == ProfileManager.LAND)
				turnTypesArray = mTFT.getBaseContext().getResources().getStringArray(R.array.wptTurnLand);
			else
				turnTypesArray = mTFT.getBaseContext().getResources().getStringArray(R.array.wptTurn);
			String destInfo = "";
			switch (mTFT.getCurrentWptTurn()) {
			case(0):
				break;
			case(1):
				destInfo = turnTypesArray[1];
				paintLetraPeq.setColor(Color.rgb(244, 66, 54));
				break;
			case(2):
				destInfo = turnTypesArray[2];
				paintLetraPeq.setColor(Color.rgb(76, 175, 80));
				break;
			}
			canvas.drawText(destInfo, this.centroX, (float) (this.centroY + drBarcoNoRotate.getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize() * 2.2) , paintLetraPeq);
			paintLetraPeq.setColor(Color.BLACK);
		}
		else {
			// With no waypoint, either a no-waypoint message or the start-line information is
			// shown, depending on whether a start line exists.
			if (myStartLine == null)
				canvas.drawText(getResources().getString(R.string.st_no_sailing_wpt), this.centroX, this.centroY + drBarcoNoRotate.getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize(), paintLetraPeq);
			else
				paintInfoTTL(canvas, (int) (this.centroY + paintLetraPeq.getTextSize() * 2));
		}


	}
	void paintInfoTTL(Canvas _canvas, int _posY) {
		int lineCount = 1;
		_canvas.drawText(getResources().getString(R.string.st_distance_to_line) + " " + KPIManager.formatDistanceVal(myStartLine.getLastBoatDistance(), mTFT.getPreferenceUnitsType()).getFullValue(), this.centroX, _posY + getResources().getDrawable(R.drawable.boat_25).getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize() * lineCount++, paintLetraPeq);

		if (raceChrono.getCurrentStatus() == RUNNING) {
			_canvas.drawText("Chrono: " + formatMillis(raceChrono.getLeftMillis()), centroX, _posY + getResources().getDrawable(R.drawable.boat_25).getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize() * lineCount++, paintLetraPeq);
		}
		int secsDif = calculateDifToLine();

		String strTimeToLine =  getResources().getString(R.string.st_time_to_line) + " " + String.valueOf(formatMillis((long)myStartLine.getTimeToLine() * 1000L));
		if (secsDif > -999) {
			strTimeToLine += " (" + String.valueOf(secsDif) + ")";
			if (secsDif < 0) paintLetraPeq.setColor(Color.rgb(180, 0, 0));
			else paintLetraPeq.setColor(Color.rgb(0, 116, 0));
		}



		_canvas.drawText(strTimeToLine, this.centroX, _posY + getResources().getDrawable(R.drawable.boat_25).getIntrinsicHeight()/2 * escalado + paintLetraPeq.getTextSize() * lineCount++, paintLetraPeq);
		paintLetraPeq.setColor(Color.BLACK);
	}

	// Paint Rosa de los Rumbos
	private void bearingRose (Canvas canvas, int heading) {
		int desp = heading % 10;
		int segmentCero = (36 - heading / 10) * 10;
		double markLen = 0.95;
		double markLenLong = 0.90;
		double markNorth = 0.85;


		for (int i = 0; i <= 360; i = i+5) {
			if (i % 10 == 0 ) DibujaLineaRumboDemora(canvas, centroX, centroY, (int) myFN.AjustaRumbo(360-i-desp), (double) radioConsola, markLenLong, Color.rgb(166, 166, 166), 3,  'L');
			else DibujaLineaRumboDemora(canvas, centroX, centroY, (int) myFN.AjustaRumbo(360-i-desp), (double) radioConsola, markLen, Color.rgb(166, 166, 166), 3,  'L');
		}
		DibujaLineaRumboDemora(canvas, centroX, centroY, (int) myFN.AjustaRumbo(segmentCero+ 360 - desp),(double) radioConsola, markNorth, Color.RED, 5, 'L');


	}
	/**
	 * The rose is turned by the compass azimuth when it is active, or else by the GPS bearing. The
	 * waypoint arrow uses the true bearing to the waypoint minus that heading, and the blue
	 * heading line always points screen-up.
	 */
	private void paintLCTLand(Canvas canvas){

		DibujaIndicadores(canvas);
		
		float paintBearing;

		if (mTFT.isCompassActiveForUser()) {
			paintBearing = mTFT.getCompass().getAzimuth();
		}
		else {
			paintBearing = myBoat.getBearing();
		}
		bearingRose (canvas, (int) paintBearing);

		if (getCurrentWpt() >= 0) {
			float angle = myBoat.getLocation().bearingTo(myWptList.get(getCurrentWpt()).getLocation());
			DibujaLineaRumboDemora(canvas, centroX, centroY, (int) myFN.AjustaRumbo(angle - paintBearing), (double) radioConsola, 0.9, Color.BLACK, 5, 'F');
		}

		DibujaLineaRumboDemora(canvas, centroX, centroY, 0, radioConsola, 0.00, Color.rgb(85, 142, 213), 2, 'L');

		DibujaBarco(canvas);	
		drawCompassBearing(canvas);
		drawDestKPIs(canvas);

	}
	/**
	 * Dial oriented so that screen-up is the current waypoint's bearingFSL, which means a waypoint
	 * must be active. The bearing to the waypoint and the boat's heading are both drawn relative
	 * to that course, followed by the info for the newest two legs and, with manual wind set to a
	 * non-negative direction, a wind line.
	 */
	private void paintLCTSailing(Canvas canvas){

		DibujaIndicadores(canvas);
		
		drawCompassBearing(canvas);

		drawDestKPIs(canvas);

		DibujaLineaRumboPpal(canvas);

		drawReferenceAngleMarks(canvas, 60);

		DibujaLineaRumboDemora(canvas, centroX, centroY, (int) myFN.AjustaRumbo(myBoat.getBearingToWpt() - myWptList.get(getCurrentWpt()).getBearingFSL()), radioConsola, 0.90, Color.BLACK, 5, 'F');

		DibujaLineaRumboDemora(canvas, centroX, centroY, RumboRelativoBarco(), radioConsola, 0.00, Color.rgb(85, 142, 213), 2, 'L');

		if (myLegList.size() > 0) {
			for (int i = 1;i<3;i++) {

				Leg tmpLeg = queryStackLeg(i);
				if (tmpLeg != null ) drawLegInfo (canvas, tmpLeg, (i == 1 ));
			}
		}

		DibujaBarco(canvas);
		if (myBoat.getWindDir() >= 0 && !myBoat.isWindDirAuto() )  DibujaLineaViento(canvas, centroX, centroY,RumboRelativoViento(), radioConsola, 0.7, parentContext.getResources().getColor(R.color.brown_color), 2, 'L');
		// Leaving the sailing dial resets positioned, so the map recentres on the boat the next
		// time map mode is drawn.
		positioned = false;

		this.setOnTouchListener(zoomTouchListener);

	}
	// Paint Modo Línea de Salida
	private void paintLCTStart(Canvas canvas){

		DibujaIndicadores(canvas);


		drawCompassBearing(canvas);

		drawDestKPIs(canvas);

		DibujaLineaRumboPpal(canvas);

		drawReferenceAngleMarks(canvas, 60);


		double angleB1 = myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(), myStartLine.getBuoy(0).getLatitude(), myStartLine.getBuoy(0).getLongitude());
		double angleB2 = myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(), myStartLine.getBuoy(1).getLatitude(), myStartLine.getBuoy(1).getLongitude());

		DibujaLineaRumboDemora(canvas, centroX, centroY, (int) angleB1, radioConsola, 0.9, Color.BLACK, 3, 'F');
		DibujaLineaRumboDemora(canvas, centroX, centroY, (int) angleB2, radioConsola, 0.9, Color.BLACK, 3, 'F');
		DibujaLineaRumboDemora(canvas, centroX, centroY, RumboRelativoBarco(), radioConsola, 0.00, Color.rgb(85, 142, 213), 2, 'L');
		// drawArc measures its start angle from 3 o'clock, while the dial measures from screen-up,
		// so 90 is subtracted: a buoy at 30° starts the arc at −60. The sweep is the negated
		// signed difference of the two bearings.
		canvas.drawArc(miRectF, (float) angleB1 - 90, (float) myFN.DiferenciaRumbosConSigno((int) angleB1, (int) angleB2) * -1, false, paintLinea);

		DibujaBarco(canvas);

	}


	/**
	 * Seconds between the time to the line and the chronometer's remaining time, with the
	 * milliseconds cut to whole seconds. −999 means the chronometer is not running.
	 */
	int calculateDifToLine () {

		int secsDif;
		if (raceChrono.getCurrentStatus() == RUNNING) {
			secsDif = (int )(myStartLine.getTimeToLine() - (raceChrono.getLeftMillis() / 1000));
		}
		else secsDif = -999; 

		return secsDif;
	}

	/**
	 * Decodes the resource and returns a new bitmap rotated by _grados about its centre, with
	 * filtering enabled.
	 */
	public Bitmap  RotarImagen (int _drawable, double _grados) {
		Bitmap bMap = BitmapFactory.decodeResource(getResources(), _drawable);
		Matrix mat = new Matrix();
		mat.reset();
		mat.setRotate((float) _grados, bMap.getWidth() / 2, bMap.getHeight() / 2 );
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true); 

		return bMapRotate;
	}
	/**
	 * Heading relative to the current waypoint's bearingFSL when one is active, otherwise the
	 * plain heading; both are normalised with AjustaRumbo.
	 */
	public int RumboRelativoBarco() {
		int myBrg;
		if (debug) Log.d("Array Wpt", String.valueOf(String.valueOf(myWptList.size())) + "," + getCurrentWptName());

		if (getCurrentWpt() >= 0) {
			myBrg = (int) myFN.AjustaRumbo(myBoat.getBearing() - myWptList.get(getCurrentWpt()).getBearingFSL());
		}
		else {
			myBrg = (int) myFN.AjustaRumbo(myBoat.getBearing());
		}
		return myBrg;
	}

	/**
	 * Same rule as RumboRelativoBarco, applied to the wind direction.
	 */
	public int RumboRelativoViento() {
		return (getCurrentWpt() >= 0 ? (int) myFN.AjustaRumbo(myBoat.getWindDir() - myWptList.get(getCurrentWpt()).getBearingFSL()) : (int) myFN.AjustaRumbo(myBoat.getWindDir()));
	}

	/**
	 * 125000 ms gives min 2 and sec 5. The seconds are padded by prefixing "0" and keeping the
	 * last two characters, giving 2'05''.
	 */
	public String formatMillis (long _millis) {

		int min = (int) (_millis / 1000) / 60;
		int sec = (int) ( (_millis - (60 * min * 1000 ) ) / 1000 );
		String secStr = "0".concat(String.valueOf(sec));
		secStr = String.valueOf(secStr.subSequence(secStr.length()-2, secStr.length()));


		return String.valueOf(min) + "'" + secStr + "\'\'";

	}

	/**
	 * Zero-pads to three digits and appends a degree sign: 7 becomes 007º and 45 becomes 045º.
	 */
	public String FormateaRumbo(Integer paramRumbo) {
		String rumboTemp = paramRumbo.toString() + "º";
		if (paramRumbo < 10) {
			rumboTemp = "00" + rumboTemp;
		} else if (paramRumbo < 100) {
			rumboTemp = "0" + rumboTemp;
		}
		return rumboTemp;

	}

	/**
	 * Pads with zeros, then cuts to a fixed width. For 5.5 with 2 decimals, "5.50000000000" is cut
	 * to "5.50" and prefixed, giving "05.50". For 12.345 the result is "12.34", and for −3.25 it
	 * is "−03.25". Extra digits are cut off, not rounded.
	 */
	public String FormateaGrados(double _grados, int _decimales) {
		String gradosTemp = Double.toString(_grados) + "0000000000";
		if ((int) _grados < 10) {

			if ((int) _grados < 0) gradosTemp = "-0" + gradosTemp.subSequence(1,_decimales + 3);
			else gradosTemp = "0" + gradosTemp.subSequence(0,_decimales + 2);
		} else {
			gradosTemp = "" + gradosTemp.subSequence(0, _decimales + 3);
		}
		return gradosTemp;

	}
	public String FormateaFloat(float _value, int _decimals) {
		String retVal;
		// BigDecimal(float) gives the exact binary value of the float, and the extra digits are
		// cut off rather than rounded. For 41.5 with 4 decimals, the result is "41.5000".
		String valorTemp = new BigDecimal(_value).toPlainString();
		int i = valorTemp.indexOf(".",0);
		if (i < 0)  {
			valorTemp +=".00000000000";
			i = 1;
		}
		else valorTemp +="00000000000";

		try {
			retVal = valorTemp.substring(0, i ) + valorTemp.substring(i, i + _decimals+1);
		}
		catch (Exception e) {
        	Log.d("TFT", "TrackStats. formatFloat " + e.getMessage());
           retVal = String.valueOf(_value);
        }
		return retVal;
	}
	
	
	/**
	 * Builds the text from the local calendar fields. Each single-digit field is padded to two
	 * digits by prefixing "0" and taking the last two characters, so 7 becomes "07". FILE_NAME
	 * gives year, month and day, an underscore, then hour and minute; TRKPT_TS gives a dash- and
	 * colon-separated stamp with milliseconds and a trailing Z. Any other code gives "".
	 */
	String milisToDate (long _milis, int _format) {

		String msgDay, msgMonth, msgYear, msgMinutes, msgMiliSeconds, msgHour, msgSeconds;


		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(_milis);        
		msgDay = String.valueOf(c.get(Calendar.DATE));
		msgDay = String.valueOf("0".concat(msgDay).subSequence(msgDay.length()-1, msgDay.length() + 1));
		msgMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		msgMonth = String.valueOf("0".concat(msgMonth).subSequence(msgMonth.length()-1, msgMonth.length() + 1));
		msgYear = String.valueOf(c.get(Calendar.YEAR));
		msgHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		msgHour = String.valueOf("0".concat(msgHour).subSequence(msgHour.length()-1, msgHour.length() + 1));
		msgMinutes = String.valueOf(c.get(Calendar.MINUTE));
		msgMinutes = String.valueOf("0".concat(msgMinutes).subSequence(msgMinutes.length()-1, msgMinutes.length() + 1));

		msgSeconds = String.valueOf(c.get(Calendar.SECOND));
		msgSeconds = String.valueOf("0".concat(msgSeconds).subSequence(msgSeconds.length()-1, msgSeconds.length() + 1));
		msgMiliSeconds = String.valueOf(c.get(Calendar.MILLISECOND));

		if ( _format == FILE_NAME ) return msgYear + msgMonth + msgDay + "_" + msgHour + msgMinutes;
		else if (_format == TRKPT_TS) return msgYear + "-" + msgMonth + "-" + msgDay + "T" + msgHour + ":" + msgMinutes + ":" + msgSeconds + "." +  msgMiliSeconds + "Z";
		else return "";
	}

	public StartLine getMyStartLine() {
		return myStartLine;
	}
	
	/**
	 * While the screen is locked, any touch only colours the lock button: white on release, red
	 * otherwise. Unlocked, ACTION_DOWN starts the long-press timer and records the position.
	 * ACTION_UP cancels the timer and treats a horizontal move of more than Constants.SWIPE_DIST
	 * as a swipe: moving left triggers the right-arrow action, moving right the left-arrow action.
	 */
	View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {		

		public boolean onTouch(View v, MotionEvent event) {


			
			if (mTFT.myView.isScreenLocked()) {
				if (event.getAction() == MotionEvent.ACTION_UP) mTFT.mDisplayManager.setLockScreenBtColor(Color.WHITE);
				else mTFT.mDisplayManager.setLockScreenBtColor(Color.RED);
			}
			else
			// If you are touching the screen, get the X and Y coordinates
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				
				
				Log.d("TFT", "TheFastTrackView. Touch on " + lastTouchX + " " + lastTouchY );
				
				// If no ACTION_UP arrives within Constants.MILLIS_LONGCLICK, mLongPressed runs.
				// Moves do not cancel it; only release does.
				handler.postDelayed(mLongPressed, Constants.MILLIS_LONGCLICK);
				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();

				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Log.d("TFT", "TheFastTrackView. Cancel LongTouch");
				handler.removeCallbacks(mLongPressed);
				
				if (Math.abs(lastTouchX - (int)event.getX()) > Constants.SWIPE_DIST) {
					if (lastTouchX > (int)event.getX())
						mTFT.buttonRightArrowListener.onClick(myMapView);
					else
						mTFT.buttonLeftArrowListener.onClick(myMapView);
				}
				return true;
			}

			return true;
		}
	};
	/**
	 * Created with the thread of the view's constructor, so mLongPressed runs on that thread's
	 * looper.
	 */
	final Handler handler = new Handler();
	/**
	 * Vibrates, then acts on the last touch position. In normal mode it opens the KPI selection
	 * dialog only when the touch was in the two bottom rows. In zoom mode the row is y / (height /
	 * 5): at a height of 1000 and y 450 that is row 2, passed to dialog 303. Rows beyond 4 return
	 * early. In map mode it only vibrates.
	 */
	Runnable mLongPressed = new Runnable() {
	    public void run() {
	    	Vibrator v = (Vibrator) parentContext.getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(Constants.MILLIS_VIBRATE_LONGCLICK);
	    	switch (currentMode) {
			case(NORMAL_MODE):
	        	if (lastTouchY  >= (altoPantallaPixels - (altoLinea * 2))) mTFT.myDialogManager.showDialog(Constants.DIALOG_LCT_KPI_SELECT);
	        	break;
	        	
			case(ZOOM_MODE):
	        	int linea = getMeasuredHeight() / 5;
	        	int n = lastTouchY / linea ;
				if (n <= 4)	mTFT.myDialogManager.showDialog(303, n);
				else return;
	        	break;
			}
	    	Log.d("TFT", "TheFastTrackView. Long Click" + lastTouchX + " " + lastTouchY );
	    }
	    
	};
}
