/*
 * Draws a sailing-navigation layer on top of an osmdroid map: an optional custom chart bitmap,
 * loaded tracks, the recorded track, legs, the boat icon with its compass line, waypoints with
 * laylines, the start line and the active route. Callers hand in data through the setters, and
 * draw reads whatever is current on each frame. Shared Paint objects such as legLine and boatLine
 * are recoloured section by section, so each section sets its own colour and width before it
 * draws. Screen points computed in one section are reused later in the same draw call, for example
 * leg points for the goto line. draw also updates the activity's map-rotation and wind buttons,
 * and updateView limits how often the custom chart is rebuilt through the MapViewController.
 */
package com.meldavia.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.meldavia.custommap.NauticalChart;
import com.meldavia.thefasttrack.Boat;
import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.FuncionesNauticas;
import com.meldavia.thefasttrack.Leg;
import com.meldavia.thefasttrack.LoadedTracksManager;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.RouteManager;
import com.meldavia.thefasttrack.StartLine;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.TheFastTrackCalculations;
import com.meldavia.thefasttrack.TrkPt;
import com.meldavia.thefasttrack.Waypoint;
import com.meldavia.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayOSM extends Overlay {

	FuncionesNauticas		myFN = new FuncionesNauticas();	
	private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();

	/**
	 * Custom chart image, drawn with its top-left corner at the chart's bitmap anchor; it is set
	 * from outside or replaced by the controller's bitmap whenever updateView triggers a refresh.
	 */
	Bitmap		 			resizedBitmap; 
	
	Context		 			parentContext;
	Boat					myBoat;
	List<Waypoint> 			myWptList = null;
	List<Leg>				myLegList;
	List<TrkPt>		 		myTrkPtList;
	/**
	 * Index into myWptList of the active mark, with -1 meaning none; the red label, the laylines
	 * and the goto line to the boat appear only when it is zero or more.
	 */
	int 					currentWpt = -1;
	/**
	 * Built with a null argument so the route section of draw can call size() even before
	 * setMyRouteMgr supplies the real manager.
	 */
	RouteManager			myRouteMgr = new RouteManager(null);
	LoadedTracksManager		mLTM = null;
	List<GeoPoint> 			myWptGeoPoints = new ArrayList<GeoPoint>();
	/**
	 * Screen positions of the waypoints, rebuilt on each draw in the same order as myWptList, so
	 * index i refers to the same mark in both lists.
	 */
	List<Point> 			myWptPoints = new ArrayList<Point>();
	List<GeoPoint> 			myLegGeoPoints = new ArrayList<GeoPoint>();
	/**
	 * Start points of the legs in pixels, refilled by the leg section of draw; the goto line drawn
	 * later in the same call reads the last entry.
	 */
	List<Point> 			myLegPoints = new ArrayList<Point>();
	StartLine				myStartLine;
	/**
	 * Layline half-angles in degrees, the on/off flag and the length, all set together by
	 * setLayLineAngles; paintLayLines draws nothing while the flag is false.
	 */
	int						upWind = 45;
	int						downWind = 45;
	boolean					paintLayLines = false;
	int						layLinesLength = 0;

	NauticalChart 			mChart;
	MapViewController		mMapViewController;
	TheFastTrackActivity 	mTFT;

	Bitmap bitmapBoat;
	Bitmap bitmapWind;
	Bitmap bitmapRotComp;
	Bitmap positionMark;
	int pX;
	int pY;
	Paint legLine;
	Paint boatLine;
	Paint paintWpt; 
	Paint paintLine; 
	Paint paintAlert;
	Paint paintLayLine;
	
	int screenWidth = 0;
	int screenHeight = 0;
	
	/**
	 * Display density factor; it stays 1 until setScale runs inside init.
	 */
	private float scale=1;
	
    /**
     * Baseline for updateView: the map centre, zoom and time of the last custom chart refresh; a
     * null centre means no baseline has been recorded yet.
     */
    IGeoPoint	lastGeoPtCtr=null;
    int			lastZoomLevel = 0;
    long		lastChangeMillis = 0;
	
	/**
	 * The activity is stored before init runs, because init reads the display density and the boat
	 * icon resource through it.
	 */
	public MapOverlayOSM(TheFastTrackActivity _theFastTrack, Context _parentContext, int _width, int _height) {
		 super(_parentContext);
		 this.parentContext = _parentContext;
		 screenWidth = _width;
		 screenHeight = _height;
		 mTFT = _theFastTrack;
		 
	     init();
	 }
	
	private void setScale () {
		scale = mTFT.getResources().getDisplayMetrics().density;
	}
  
	private float getScale () {
	   return (scale);
	}
  
	/**
	 * Multiplies the density by a factor from the icon-size preference: 0 doubles it, 1 keeps it
	 * and 2 halves it, while any other value keeps 1; for example density 3 with preference 2
	 * gives 1.5.
	 */
	private float getIconScale () {
		float adjust = 1;
		switch (mTFT.getPreferenceMapPositionIconSize()) {
			case 0:
				adjust = 2;
				break;
			case 1:
				adjust = 1;
				break;
			case 2:
				adjust = (float) 0.5;
				break;
		}
		return (getScale()*adjust);
	}
	 
	public void setBoat (Boat _myBoat) {
		this.myBoat = _myBoat;
	}
	
	public void setLegList (List<Leg> _myLegList) {
		this.myLegList = new ArrayList<Leg>();
		this.myLegList = _myLegList;
	}
	
	public void setWptList (List<Waypoint> _myWptList) {
		this.myWptList = new ArrayList<Waypoint>();
		this.myWptList = _myWptList;
	}
	
	public void setMyTrkPtList(List<TrkPt> myTrkPtList) {
		this.myTrkPtList = myTrkPtList;
	}

	public void setMyRouteMgr (RouteManager myRouteMgr) {
		this.myRouteMgr = myRouteMgr;
	}
	
	public void setCurrentWpt (int _currentWpt) { 
		this.currentWpt = _currentWpt;
	}
	
	public void setmLTM (LoadedTracksManager mLTM) {
		this.mLTM = mLTM;
	}
	
	public int getCurrentWpt () {
		return (currentWpt);
	}
	
	public StartLine getMyStartLine() {
		return myStartLine;
	}

	public void setMyStartLine(StartLine myStartLine) {
		this.myStartLine = myStartLine;
	}

	public void setNauticalChart (NauticalChart mChart) { 
		this.mChart = mChart;
	}	
	
	public void setResizedBitmap (Bitmap resizedBitmap) { 
		this.resizedBitmap = resizedBitmap;
	}	
	
	public void setMapViewController (MapViewController _mMapViewController) {
		this.mMapViewController = _mMapViewController;
	}	
	
	/**
	 * Reloads the boat icon from the activity's current resource choice; call it after that choice
	 * changes, since draw only rotates this cached bitmap.
	 */
	public void updateBoatBitmap () {
		bitmapBoat = BitmapFactory.decodeResource(parentContext.getResources(), mTFT.getDrawableMapPositionIcon(1));
	}
	
	/**
	 * setScale must run before paintWpt's text size is computed, or the size would use the default
	 * scale of 1.
	 */
	public void init(){
		setScale();
		updateBoatBitmap();
		bitmapWind = BitmapFactory.decodeResource(parentContext.getResources(), R.drawable.wind_arrow);
		bitmapRotComp = BitmapFactory.decodeResource(parentContext.getResources(), R.drawable.compass_rotation);
		pX = bitmapWind.getWidth();
		pY = bitmapWind.getHeight();
		
		legLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		legLine.setStyle(Paint.Style.STROKE);
		legLine.setColor(Color.BLUE);
		legLine.setStrokeWidth(3);		
		
		boatLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		boatLine.setColor(Color.rgb(166, 166, 166));
		boatLine.setStrokeWidth(3);		
		
		paintAlert = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintAlert.setStrokeWidth(2);
		paintAlert.setColor(Color.RED);
		paintAlert.setTextAlign(Paint.Align.CENTER);
		paintAlert.setTextSize(48);
		
		paintWpt = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintWpt.setStrokeWidth(1);
		paintWpt.setColor(Color.DKGRAY);
		paintWpt.setTextAlign(Paint.Align.CENTER);
		// Label size grows with density: 18 × density × 0.5, so density 2 gives 18 px and density
		// 3 gives 27 px.
		paintWpt.setTextSize(18*getScale()*0.5f);		
		
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        paintLine.setStrokeWidth(2);
        paintLine.setColor(Color.DKGRAY);
        paintLine.setColorFilter(null);
        paintLine.setStyle(Paint.Style.STROKE);
        
        paintLayLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLayLine.setColor(Color.rgb(60, 60, 60));
        paintLayLine.setStrokeWidth(1);
}
	
    /**
     * Rotates a bitmap about its centre by the given degrees; the result is the bounding box of
     * the rotated image, so for angles that are not multiples of 90 it is larger than the source.
     */
    public Bitmap rotateImage (Bitmap _bMap, double _grados) {
		Matrix mat = new Matrix();
		int bMapWidth = 0;
		int bMapHeigth = 0;
		if (_bMap.getWidth() > 0) {
			bMapWidth = _bMap.getWidth();
		}
		if (_bMap.getHeight() > 0) {
			bMapHeigth = _bMap.getHeight();
		}
		mat.reset();
		mat.setRotate((float)_grados, (bMapWidth/2),(bMapHeigth/2));
		Bitmap bMapRotate = Bitmap.createBitmap(_bMap, 0, 0, bMapWidth, bMapHeigth, mat, true);  
    	
    	return bMapRotate;

	}
    
    /**
     * Tests whether the custom chart's rectangle overlaps the visible map, using pixel (1,1) as
     * the top-left corner and (_width,_height) as the bottom-right corner of the view, converted
     * to lat/lon.
     */
    boolean customMapOnScreen (MapView mapView, int _width, int _height) {
    	Location cm1 = mChart.getChartAnchorLoc();
    	Location cm2 = mChart.getChartInvAnchorLoc();
		IGeoPoint mv1GP = mapView.getProjection().fromPixels(1, 1);
		IGeoPoint mv2GP = mapView.getProjection().fromPixels(_width, _height);
		Location mv1 = new Location("dummyLocation");
		mv1.setLatitude(mv1GP.getLatitude());
		mv1.setLongitude(mv1GP.getLongitude());
		Location mv2 = new Location("dummyLocation");
		mv2.setLatitude(mv2GP.getLatitude());
		mv2.setLongitude(mv2GP.getLongitude());
		
    	// Returns false only when the chart lies wholly above, below, right of or left of the
    	// view, comparing the chart's inverse anchor with the view's top-left and its anchor with
    	// the view's bottom-right.
    	return (! ( (cm2.getLatitude() > mv1.getLatitude() ) ||   
    				(cm1.getLatitude() < mv2.getLatitude() ) ||
    				(cm1.getLongitude() > mv2.getLongitude() ) || 
    				(cm2.getLongitude() < mv1.getLongitude() )
    	)) ;

    }
    
    /**
     * On the first call it only records the map centre and returns false. Later calls return true
     * after asking the controller to rebuild the custom chart and then taking its new bitmap.
     */
    boolean updateView (MapView mapView, int _width, int _height, double _perc) {
    	
        IGeoPoint geoPtCtr = mapView.getMapCenter();
        boolean updated = false;
        
	    if (lastGeoPtCtr==null) {
	    	lastGeoPtCtr = geoPtCtr;
	    } else {
	       	Point screenPts = new Point();
	       	mapView.getProjection().toPixels(geoPtCtr, screenPts);
	    	Point lastScreenPts = new Point();
	    	mapView.getProjection().toPixels(lastGeoPtCtr, lastScreenPts);
	    	// check if border mov or zoom change....
	    	int diffWidth = Math.abs(screenPts.x - lastScreenPts.x);
	    	int diffHeight = Math.abs(screenPts.y - lastScreenPts.y);
	    	
	    	boolean chartMovement= false;
	    	
	    	// A shift counts as movement when the centre moved more than _perc of the view size on
	    	// either axis; with a width of 800 px and _perc of 0.25, the limit is 200 px
	    	// horizontally.
	    	if ( (diffWidth > (_width * _perc)  ) ||
	    	     (diffHeight > (_height * _perc))	    	    	
	    	) {
	    		chartMovement=true;
	    	} else {
	    		if (mapView.getZoomLevel() != lastZoomLevel) {
	    			chartMovement=true;
	    		}
	    	}
	    	
	    	// Even when the map moved or zoomed, the refresh waits until more than
	    	// MILLIS_MOV_CUSTOM_MAP have passed since the last one and the map is not being
	    	// clicked. Otherwise the baseline is kept, so the movement is still detected on later
	    	// frames.
	    	if ( (chartMovement) && ((System.currentTimeMillis()-lastChangeMillis) > Constants.MILLIS_MOV_CUSTOM_MAP ) && (! mMapViewController.TFT.mGS.map_isClicked) ) {
		    	lastGeoPtCtr = geoPtCtr;
		    	lastZoomLevel = mapView.getZoomLevel();
		    	lastChangeMillis = System.currentTimeMillis();

	    		// The controller rebuilds first and the bitmap is read afterwards, so the next
	    		// drawBitmap uses the new image.
	    		mMapViewController.updateCustomMap();
	    		resizedBitmap = mMapViewController.getResizedBitmap();
		    	updated = true;
	    	} else {
		    	updated = false;
	    	}
	    }
	    
	    return updated;
    	
    }

    
    /**
     * Layers are painted in this order, each over the previous: contrast fill, custom chart,
     * loaded tracks, own track, legs, boat and compass line, waypoints, start line, route.
     */
    @Override
    public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow){
    	
    	Point screenPtsBoat = new Point();
    	
    	if (mMapViewController!=null) {
        	// When the map can rotate, the compass button image is rotated by the map orientation
        	// on every frame.
        	if (mTFT.mRotationManager.isRotableNow()) {
        		    MapView mMV =(MapView) mMapViewController.mMapView;
					Matrix mat = new Matrix();
					mat.reset();
					mat.postRotate(mMV.getMapOrientation());
				    Bitmap compRotBig = Bitmap.createBitmap(bitmapRotComp, 0, 0, bitmapRotComp.getWidth(), bitmapRotComp.getHeight(), mat, true);
					// Rotating with filtering enlarges the bitmap; cropping a centred area the
					// size of the original keeps the button image at a constant size.
					int difWidth = compRotBig.getWidth() - bitmapRotComp.getWidth();
					int difHeight = compRotBig.getHeight() - bitmapRotComp.getHeight();
					
					Bitmap compRot = Bitmap.createBitmap(compRotBig, difWidth/2, difHeight/2, compRotBig.getWidth()-difWidth, compRotBig.getHeight()-difHeight);
					
					Drawable mRot = new BitmapDrawable(parentContext.getResources(), compRot);
					mTFT.buttonMapRotation.setImageDrawable(mRot);
        		
        	}
        	if (mMapViewController.isContrast()) {
	    		// The white rectangle reaches from one screen width and height above-left of the
	    		// view to twice the screen size below-right, which leaves a full-screen margin
	    		// around the visible area.
	    		Waypoint wpt1 = new Waypoint(mapView.getProjection().fromPixels(-screenWidth, -screenHeight).getLatitude(), mapView.getProjection().fromPixels(-screenWidth, -screenHeight).getLongitude());
 	    		Waypoint wpt2 = new Waypoint(mapView.getProjection().fromPixels(screenWidth*2, screenHeight*2).getLatitude(), mapView.getProjection().fromPixels(screenWidth*2, screenHeight*2).getLongitude());

 	    		drawHighContrast(wpt1, wpt2, new Paint(), canvas, mapView);

        	}
        }

    	// The chart is handled only when it exists, is visible and overlaps the view; updateView
    	// runs first, so a refreshed bitmap is the one drawn below.
    	if ( (mChart!=null) && (mChart.isVisible()) && (customMapOnScreen(mapView, screenWidth , screenHeight))) {
    		updateView(mapView, screenWidth, screenHeight, Constants.PERCENT_MOV_CUSTOM_MAP); // if map view change significantly, update custom chart
    		
	        Location mLoc2 = mChart.getBitmapAnchorLocation();

	    	Point screenPts = new Point();

	       	// GeoPoint is built from integer microdegrees: the degrees are multiplied by 1E6 and
	       	// truncated, so 41.5 becomes 41500000.
	       	GeoPoint myGeoPoint = new GeoPoint((int)(mLoc2.getLatitude()*1E6),(int)(mLoc2.getLongitude()*1E6));
	       	mapView.getProjection().toPixels(myGeoPoint, screenPts);
	       	if (resizedBitmap != null)
	       		canvas.drawBitmap(resizedBitmap, screenPts.x, screenPts.y, null);
    	}
    	
    	if ( mLTM != null) { 
    		   for (int k=0; k<mLTM.size(); k++) {
    			   
	        	   List<TrkPt> curTrkPtList = mLTM.getTrackManager(k).getMyTrkPtList();
	        	   // A loaded track with no points has nothing to draw.
	        	   if (curTrkPtList.isEmpty()) continue;
	        	   
	        	   legLine.setColor(mLTM.getTrackManager(k).getColor());
	        	   legLine.setStrokeWidth(mLTM.getTrackManager(k).getStrokeWidth());
		        	// Dibujar track acumulado
		           legLine.setStrokeCap(Paint.Cap.ROUND);
		           // Only every interval-th point is joined; for example, 7 points with an
		           // interval of 3 draw segments 0→3 and 3→6, and the step after the loop adds
		           // 6→6.
		           int interval = curTrkPtList.size() / Constants.MAX_PTS_LOADED_TRK_MAPVIEW; // draw ~500 trkpoints 
		           if (interval == 0) {interval = 1;};
		           int prev = 0;
		           for (int i=0; i<curTrkPtList.size(); i=i+interval) {
		        	   drawMapLine (curTrkPtList.get(prev).getAsWaypoint(), 
		        			   curTrkPtList.get(i).getAsWaypoint(), 
		        			    legLine, canvas, mapView, true);
		        	   prev = i;
		           };
		           // Closes the gap between the last point reached by the stride and the true last
		           // point, so the line always ends at the final fix; 8 points with an interval of
		           // 3 end with 6→7.
		           int i = curTrkPtList.size() -1;
		           if (i>0) {
		        	   drawMapLine (curTrkPtList.get(prev).getAsWaypoint(), 
		        			   		curTrkPtList.get(i).getAsWaypoint(), legLine, canvas, mapView, true);
		           }; 
		           // Dibujar waypoint inicial
        	    	Point screenPts = new Point();      	    	
        	    	// The start marker reads index 0; empty tracks were skipped above.
        	    	Waypoint mWpt = curTrkPtList.get(0).getAsWaypoint();     
           		   GeoPoint myGeoPoint = new GeoPoint((int)(mWpt.getLatitude()*1E6),(int)(mWpt.getLongitude()*1E6));
           		   mapView.getProjection().toPixels(myGeoPoint, screenPts);
            	   // legLine is shared by every track and by the legs, so its colour, width, cap
            	   // and style are reset by each section that uses it.
            	   legLine.setStyle(Paint.Style.FILL);
            	   canvas.drawCircle(screenPts.x, screenPts.y, 10, legLine);   		
  	          
        	    	// With the map rotatable, the canvas is turned by minus the map orientation
        	    	// around the marker before drawing the name; save and restore confine that
        	    	// turn to the label.
        	    	if (mTFT.mRotationManager.isRotableNow()) {
        	    		   canvas.save();
	        	    	   MapView mMV =(MapView) mMapViewController.mMapView;
	      	    		   float rotDeg = mMV.getMapOrientation();
	      	    		   rotDeg = (float) Math.abs(Math.cos(rotDeg*Math.PI/180));
	      	    		   int desp = (int) (1 - rotDeg);
	       	    		   canvas.rotate(-mMV.getMapOrientation(), screenPts.x, screenPts.y + desp);
	       	    		   canvas.drawText(mLTM.getTrackManager(k).getName(), screenPts.x, screenPts.y + desp + paintWpt.getTextSize(), paintWpt);
	       	    		   canvas.restore();
        	    	} else {  	    	   
        	    	   canvas.drawText(mLTM.getTrackManager(k).getName(), screenPts.x, screenPts.y + paintWpt.getTextSize(), paintWpt);
        	    	}

        	    	// Dibujar waypoint FINAL.
        	    	int mSize = 10;
           		   mWpt = curTrkPtList.get(curTrkPtList.size()-1).getAsWaypoint();     
           		   myGeoPoint = new GeoPoint((int)(mWpt.getLatitude()*1E6),(int)(mWpt.getLongitude()*1E6));
           		   mapView.getProjection().toPixels(myGeoPoint, screenPts);
           		   canvas.drawRect(screenPts.x-mSize, screenPts.y-mSize, screenPts.x+mSize, screenPts.y+mSize, legLine);
        	    	
   	    		   // The arrow sits at the middle point and points toward the next one; with 5
   	    		   // points, mPtr is 2 and the next is 3, while a one-point track gives mPtr 0,
   	    		   // which fails the ≤ size-2 test and draws no arrow.
   	    		   int mPtr = (curTrkPtList.size()-1)/2;
 	    		   if ((mPtr >= 0) && (mPtr <= curTrkPtList.size()-2)) {
	 	    		   Waypoint mWptNext = curTrkPtList.get(mPtr+1).getAsWaypoint();              //puntero al waypoint siguiente
		        	    	// Dibujar flecha mitad del recorrido
	           		   mWpt = curTrkPtList.get(mPtr).getAsWaypoint();     
	           		   myGeoPoint = new GeoPoint((int)(mWpt.getLatitude()*1E6),(int)(mWpt.getLongitude()*1E6));
	           		   mapView.getProjection().toPixels(myGeoPoint, screenPts);        	    		                                
	           		   Matrix	mMatrix = new Matrix();
	           		   RectF	bounds = new RectF();

	           		   Path mPath = new Path();
	           		   // Triangle 20 px wide and 40 px tall, with its tip pointing up the screen
	           		   // from the middle point.
	           		   mPath.setLastPoint(screenPts.x-mSize, screenPts.y+mSize*2);
	           		   mPath.lineTo(screenPts.x, screenPts.y-mSize*2);
	           		   mPath.lineTo(screenPts.x+mSize, screenPts.y+mSize*2);
	           		   mPath.close();  
	           		   mPath.computeBounds(bounds, true);

	           		   // bearingTo returns degrees clockwise from north, and a positive canvas
	           		   // rotation is clockwise, so turning the upward triangle by that angle about
	           		   // its own centre points it along the track.
	           		   float rotAngle = mWpt.getLocation().bearingTo(mWptNext.getLocation());
	           		   mMatrix.postRotate(rotAngle, (bounds.right+bounds.left)/2, (bounds.bottom+bounds.top)/2);
	           		   mPath.transform(mMatrix);
	           		   canvas.drawPath(mPath, legLine);        	    		   
 	    		   }
        	   
    		   };    		    

       } 	   

        // Runs only when the track preference is on; its colour and width come from the activity's
        // track manager.
        if (myTrkPtList != null && mTFT.getPreferenceShowTrack()) {
        	legLine.setColor(mTFT.mTrackMgr.getColor());
        	legLine.setStrokeWidth(mTFT.mTrackMgr.getStrokeWidth());

        	// Dibujar track acumulado
           legLine.setStrokeCap(Paint.Cap.ROUND);
           // Older points are thinned and the newest 166 are joined one by one; with 1000 points
           // the interval is 2 and firstPart is 834, so the first loop visits 0,2,…,832 and the
           // second starts by joining 832→834, then 834→835 up to 999.
           int interval = myTrkPtList.size() / 334;
           if (interval == 0) {interval = 1;};
           int prev = 0;
           int firstPart = myTrkPtList.size()-166;
           if (firstPart < 0) {firstPart = 0;};
           for (int i=0; i<firstPart; i=i+interval) {
        	   drawMapLine (myTrkPtList.get(prev).getAsWaypoint(), myTrkPtList.get(i).getAsWaypoint(), legLine, canvas, mapView, true);
        	   prev = i;
           };           
           // last 166 points are drawn in full
           for (int i=firstPart; i<myTrkPtList.size(); i++) {
        	   drawMapLine (myTrkPtList.get(prev).getAsWaypoint(), myTrkPtList.get(i).getAsWaypoint(), legLine, canvas, mapView, true);
        	   prev = i;
           };  
           
           // Adds a segment from the last recorded point to the boat's live position, so the track
           // reaches the icon between fixes.
           if (myTrkPtList.size() > 0) {
               // track at boat position --------------------------
        	   drawMapLine (myTrkPtList.get(myTrkPtList.size()-1).getAsWaypoint(), 
        			   myBoat.getAsWaypoint(), legLine, canvas, mapView, true);
           }
        
              // end track at boat ----------------------------------------------------------- 
           
        }
     
        // Dibujar legs
    	if (myLegList != null) {
    		// Each leg's start is converted and stored before the line to the previous start is
    		// drawn, so index i-1 already exists in myLegPoints.
    		myLegPoints.clear();
    		
    		for (int i=0; i<myLegList.size(); i++) {
    			Point screenPts = new Point();
    			GeoPoint myGeoPoint = new GeoPoint((int)(myLegList.get(i).getStartLatitude()*1E6),(int)(myLegList.get(i).getStartLongitude()*1E6));
    			mapView.getProjection().toPixels(myGeoPoint, screenPts);
		    	myLegPoints.add(screenPts);
		    	// Dibuja líneas entre legs, color según VMG del leg anterior:
		    	if (i > 0) {
					// The green channel falls as the previous leg's VMG rises: VMG 0 gives 128
					// (orange), VMG 10 gives 64, and 20 or more clamps to 0 (pure red); a negative
					// VMG clamps to 128.
					int redIntensity = (int) (128.0 - (  (myLegList.get(i-1).getVmg() * 128.0 ) / 20.0 ) );
					if (redIntensity<0) {redIntensity=0;};
					if (redIntensity>128) {redIntensity=128;};
					legLine.setColor(Color.rgb(255, redIntensity, 0));			
					canvas.drawLine(myLegPoints.get(i-1).x, myLegPoints.get(i-1).y, 
							  				myLegPoints.get(i).x, myLegPoints.get(i).y, legLine);				
		    	}
   			    	    			
    		}
    	}
    	
       	// Dibujar boat
       	
    	if (myBoat != null) {

	    	// Unlike the waypoints, the boat uses toMapPixels, the same conversion drawMapLine
	    	// uses for the track line that ends at the boat.
	    	GeoPoint myGeoPointBoat = new GeoPoint((int)(myBoat.getLatitude()*1E6),(int)(myBoat.getLongitude()*1E6));
	    	mapView.getProjection().toMapPixels(myGeoPointBoat, screenPtsBoat);
	       	   
	       	// Above 0.1 speed the course over ground orients the icon; when stopped, the compass
	       	// azimuth is used if the compass is active, and otherwise the last bearing.
	       	if (myBoat.getSpeed()>0.1f) {
	       		// Si SOG > 0 --> COG
	       		positionMark = rotateImage(bitmapBoat, myBoat.getBearing()); 
	       	} else {
	       		// Si no --> Heading de brújula si es válido
	       		   if (mTFT.getCompass().isActive()) {   // hay brújula
	       			   positionMark = rotateImage(bitmapBoat, mTFT.getCompass().getAzimuth());
	       		   } else {  // no hay brújula
	       			   positionMark = rotateImage(bitmapBoat, myBoat.getBearing());
	       		   
	       		   }
	       	}     		    		
			 
	    	Drawable drBoat = new BitmapDrawable(positionMark);		
			float iconScale = getIconScale();
	    	// Bounds are centred on the boat and use the rotated bitmap's own size times the icon
	    	// scale; a 48 px image with scale 4 gets a 192 px box.
	    	drBoat.setBounds(screenPtsBoat.x-(int) (((drBoat.getIntrinsicWidth()/2)*iconScale)),
			                             screenPtsBoat.y-(int)(((drBoat.getIntrinsicHeight()/2)*iconScale)),
			                             screenPtsBoat.x+(int)(((drBoat.getIntrinsicWidth()/2)*iconScale)),
			                             screenPtsBoat.y+(int)(((drBoat.getIntrinsicHeight()/2)*iconScale)) );

	    	// draw goto line if goto is active
	    	if (myLegList != null) {
	    		// The goto line runs from the start of the last leg to the boat; it relies on
	    		// myLegPoints having been filled earlier in this same draw.
	    		if ( (getCurrentWpt() >= 0) && (myLegList.size()>0) ) {
	    	    	canvas.drawLine(myLegPoints.get(myLegPoints.size()-1).x, myLegPoints.get(myLegPoints.size()-1).y, 
					                screenPtsBoat.x, screenPtsBoat.y, boatLine);	    			
	    		}
	    	}
	    	
	    	// end  goto line
	    	drBoat.draw(canvas);
	    	
	    	// Draw brújula
	    	if (mTFT.isCompassActiveForUser()) {   // hay brújula
	    		// The compass line runs 0.6 of the larger view dimension in the azimuth direction;
	    		// x grows with the sine and y shrinks with the cosine, so 0° points up the screen
	    		// and 90° points right.
	    		float radius = (float) (0.6*Math.max(mapView.getWidth(), mapView.getHeight()));
				float position = mTFT.getCompass().getAzimuth();
				// boatLine is turned red only for the compass line and then set back to grey,
				// since the goto line on the next frame uses the same paint.
				boatLine.setColor(Color.RED);
				canvas.drawLine(screenPtsBoat.x, screenPtsBoat.y, (float) ((float) screenPtsBoat.x+radius*Math.sin((position*Math.PI)/180)), (float)((float)screenPtsBoat.y-radius*Math.cos((position*Math.PI)/180)), boatLine);
				boatLine.setColor(Color.rgb(166, 166, 166));
	    	};
	    	
	       	if (!myBoat.isLocalized()) {
	       		// Shows a red "?" centred on the boat when it has no position fix; the
	       		// half-text-size offset lowers the baseline so the glyph sits over the icon.
	       		canvas.drawText("?", screenPtsBoat.x, screenPtsBoat.y + paintAlert.getTextSize()/2, paintAlert);
	       	}
	       	
	    	// Rota la imagen del botón con la dirección del viento dependiendo del angulo de rotación del mapa..
	    	if (! myBoat.isWindDirAuto()) {
	    		MapView mMV =(MapView) mMapViewController.mMapView;
	    		// The angle adds 180 and the map orientation to the wind direction; the call
	    		// resolves to the float overload of RotarImagen because setImageDrawable needs a
	    		// Drawable.
	    		mTFT.buttonWindStatus.setImageDrawable(RotarImagen(R.drawable.wind_arrow,myBoat.getWindDir()+180+mMV.getMapOrientation()));
	    		mTFT.buttonWindStatus.setVisibility(View.VISIBLE);
	    	}
	    	
    	}
    	
        // Dibujar waypoints

    	if (myWptList != null) {
    		// The route and start-line sections below are inside this block, so they are drawn
    		// only when a waypoint list is present.
    		myWptPoints.clear();
    		for (int i=0; i<myWptList.size(); i++) {
    			Point screenPts = new Point();
    			GeoPoint myGeoPoint = new GeoPoint((int)(myWptList.get(i).getLatitude()*1E6),(int)(myWptList.get(i).getLongitude()*1E6));
		    	mapView.getProjection().toPixels(myGeoPoint, screenPts);
		    	myWptPoints.add(screenPts);

		    		legLine.setColor(Color.rgb(160, 160, 160));

		    		// Dibuja próxima baliza activa:
		    		if (i == getCurrentWpt()) {
		    			// The active mark is drawn in red and gets laylines; every other mark is
		    			// reset to dark grey, because paintWpt is shared across the loop.
		    			paintWpt.setColor(Color.RED);
		    			
		    			// lay line
		        		paintLayLines(i, canvas, mapView, screenPts);
		    		} else {
		    			paintWpt.setColor(Color.DKGRAY);
		    		}
		    		
		    		// The label is counter-rotated against the map orientation around the mark, in
		    		// the same way as the track names.
		    		if (mTFT.mRotationManager.isRotableNow()) {
	     	    		   canvas.save();
			    		   MapView mMV =(MapView) mMapViewController.mMapView;
		      	    	   float rotDeg = mMV.getMapOrientation();
		      	    	   rotDeg = (float) Math.abs(Math.cos(rotDeg*Math.PI/180));
		      	    	   int desp = (int) (1 - rotDeg);
		       	    	   canvas.rotate(-mMV.getMapOrientation(), myWptPoints.get(i).x, myWptPoints.get(i).y + desp);
		       	    	   canvas.drawText(myWptList.get(i).getName(), myWptPoints.get(i).x, myWptPoints.get(i).y + desp + paintWpt.getTextSize(), paintWpt);
		       	    	   canvas.restore();
		    		} else {  	    	   
		    		   canvas.drawText(myWptList.get(i).getName(), myWptPoints.get(i).x, myWptPoints.get(i).y + paintWpt.getTextSize(), paintWpt);
		    		}
    			
    		} 
    		// Dibuja startline
    		if (myStartLine!=null) {
    			// The start line joins buoy 0 and buoy 1 with a 5 px dark stroke.
    			Paint startLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    			startLine.setColor(Color.rgb(50, 50, 50));
    			startLine.setStrokeWidth(5);
    		   drawMapLine (myStartLine.getBuoy(0), myStartLine.getBuoy(1), startLine, canvas, mapView, true);

    		}
    		
    		// Route colour comes from the manager, but an inactive route is drawn grey.
    		if (myRouteMgr.size()>0) {
    			Paint routeLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    			routeLine.setStyle(Paint.Style.STROKE);
    			routeLine.setStrokeWidth(myRouteMgr.getStrokeWidth());
    			routeLine.setColor((myRouteMgr.getColor()));  
    			if (! myRouteMgr.isRouteActive()) {
    				// ruta inactiva en gris
    				routeLine.setColor(Color.rgb(120, 120, 120));
    			};
			   	try  {    	
	    			for (int i=0; i<=myRouteMgr.size()-1; i++) {	
	    				// wptList holds indices into myWptList, so each route step looks up its
	    				// mark by index.
	    				int curRteWpt = myRouteMgr.wptList.get(i);	
	    		    	// After the start, the first step also gets a line from the start line's
	    		    	// middle point to the first route mark.
	    		    	if ((i==0) && (myRouteMgr.isAfterStart())) {
		            		drawMapLine(myRouteMgr.getStartMiddleWpt(), myWptList.get(curRteWpt), routeLine, canvas, mapView, false);
		            	};
	    				// Each step draws to the next mark, so the last step adds no line of its
	    				// own.
	    				if (i<myRouteMgr.size()-1) {
	    					// last leg not to draw.
	    					drawMapLine(myWptList.get(curRteWpt), myWptList.get(myRouteMgr.wptList.get(i+1)), routeLine, canvas, mapView, false);
	    				}

		    			// For the current route mark, a point is projected due north (bearing 0)
		    			// by the remaining distance, and the pixel distance to that point gives
		    			// the circle radius on screen.
		    			if (i == myRouteMgr.getCurrentWptIdx()) {
		    				// Dibuja círculo de radio la distancia al waypoint actual
		    		       	GeoPoint myGeoPoint = new GeoPoint((int)(FuncionesNauticas.ProyectaLatidud(myWptList.get(curRteWpt).getLatitude(), myWptList.get(curRteWpt).getLongitude(),0,	myRouteMgr.getDist2Wpt())*1E6),(int) (FuncionesNauticas.ProyectaLongitud(myWptList.get(curRteWpt).getLatitude(), myWptList.get(curRteWpt).getLongitude(),0,	myRouteMgr.getDist2Wpt())*1E6));
		    				Point screenPts = new Point();
		    				mapView.getProjection().toPixels(myGeoPoint, screenPts);
		    		    	Point screenPts2 = new Point();
		    		    	
		    		    	GeoPoint myGeoPoint2 = new GeoPoint((int)(myWptList.get(curRteWpt).getLatitude()*1E6),(int)(myWptList.get(curRteWpt).getLongitude()*1E6));
		    		    	mapView.getProjection().toPixels(myGeoPoint2, screenPts2);
		    				// Because the projected point lies due north, only the vertical pixel
		    				// difference is used; a mark at y 400 with its north point at y 250
		    				// gives a radius of 150 px.
		    				int radius = Math.abs(screenPts2.y - screenPts.y);
		    		    	canvas.drawCircle(screenPts2.x, screenPts2.y, radius, routeLine);
		    		    }
	    			}

	    		} catch (Exception e) {
	    			// Any exception in the route section is caught here and logged, so everything
	    			// drawn before it stays on the canvas.
	    			Log.d("TFT", "MapOverlay. onDraw "+e.getMessage());
	    		}
    		}
    	}
    }
 
    /**
     * Converts both waypoints to microdegree GeoPoints, projects them with toMapPixels and draws
     * one straight segment with the given paint.
     */
    private void drawMapLine (Waypoint _wpt1, Waypoint _wpt2, Paint _paint, android.graphics.Canvas _canvas, MapView _mapView, Boolean _isTrack) {
    	Point screenPts1 = new Point();
    	Point screenPts2 = new Point();
    	GeoPoint myGeoPoint1 = new GeoPoint((int)(_wpt1.getLatitude()*1E6),(int)(_wpt1.getLongitude()*1E6));
    	GeoPoint myGeoPoint2 = new GeoPoint((int)(_wpt2.getLatitude()*1E6),(int)(_wpt2.getLongitude()*1E6));
    	_mapView.getProjection().toMapPixels(myGeoPoint1, screenPts1);
    	_mapView.getProjection().toMapPixels(myGeoPoint2, screenPts2);
    	_canvas.drawLine(screenPts1.x,  screenPts1.y,  screenPts2.x, screenPts2.y, _paint);
    }
    
    /**
     * Projects both corners with toMapPixels and fills the rectangle between them with opaque
     * white, overwriting the paint's colour and style.
     */
    private void drawHighContrast (Waypoint _wpt1, Waypoint _wpt2, Paint _paint, android.graphics.Canvas _canvas, MapView _mapView) {
    	Point screenPts1 = new Point();
    	Point screenPts2 = new Point();
    	GeoPoint myGeoPoint1 = new GeoPoint((int)(_wpt1.getLatitude()*1E6),(int)(_wpt1.getLongitude()*1E6));
    	GeoPoint myGeoPoint2 = new GeoPoint((int)(_wpt2.getLatitude()*1E6),(int)(_wpt2.getLongitude()*1E6));
    	_mapView.getProjection().toMapPixels(myGeoPoint1, screenPts1);
    	_mapView.getProjection().toMapPixels(myGeoPoint2, screenPts2);
		_paint.setColor(Color.WHITE);
	    	_paint.setStyle(Paint.Style.FILL);
    		_canvas.drawRect(screenPts1.x,  screenPts1.y,  screenPts2.x, screenPts2.y, _paint);
    }
    
    
    /**
     * Draws two laylines from the mark at screen point screenPts, and only when wind direction is
     * set manually and laylines are enabled.
     */
    public void paintLayLines (int i, Canvas canvas, MapView mapView, Point screenPts) {
    	if (! myBoat.isWindDirAuto() ) {  // si no coge viento manual no dibujar laylines
    		if (paintLayLines) {
    	    	int diffAngle = myFN.DiferenciaRumbos ((int)myWptList.get(i).getBearingFSL(), (int)myBoat.getWindDir());

    	    	// Laylines are skipped when the mark's bearing differs from the wind by more than
    	    	// 60° and less than 120°.
    	    	if ((diffAngle <= 60) || (diffAngle >= 120))  { // do not paint laylines near 90 degrees
    	    		int extraAngle;
    	    		
    	    		int layLineAngle1;
    	    		int layLineAngle2;

    	    		// Upwind lines use the reciprocal of the wind plus or minus upWind: a wind of
    	    		// 0 with 45 gives 225 and 135. Downwind lines use the wind itself: 0 with 45
    	    		// gives 45 and -45.
    	    		if (myBoat.getLegWindType(myWptList.get(i)) == Constants.LEG_UP_WIND) {
						// upwind
        	    		extraAngle = upWind;	    			
						layLineAngle1 = (int) myBoat.getWindDir() + 180 + extraAngle; 
						layLineAngle2 = (int) myBoat.getWindDir() + 180 - extraAngle;
    	    		} else {
        	    		extraAngle = downWind;
						layLineAngle1 = (int) (myBoat.getWindDir()) + extraAngle; 
						layLineAngle2 = (int) (myBoat.getWindDir()) - extraAngle;
    	    		}
					
					Point screenPtsLL1 = new Point();
		    		// The length is multiplied by 1852, the metres in a nautical mile, before the
		    		// end point is projected from the mark.
		    		Location locLL1 = myCalcs.projectWaypoint(myWptList.get(i).getLatitude(), myWptList.get(i).getLongitude(), layLineAngle1, layLinesLength * 1852);
		    		GeoPoint ll1 = new GeoPoint((int)(locLL1.getLatitude()*1E6),(int)(locLL1.getLongitude()*1E6));
		    		mapView.getProjection().toPixels(ll1, screenPtsLL1);    	
		    		canvas.drawLine(screenPts.x, screenPts.y, screenPtsLL1.x, screenPtsLL1.y, paintLayLine);

					Point screenPtsLL2 = new Point();
		    		Location locLL2 = myCalcs.projectWaypoint(myWptList.get(i).getLatitude(), myWptList.get(i).getLongitude(), layLineAngle2, layLinesLength * 1852);
		    		GeoPoint ll2 = new GeoPoint((int)(locLL2.getLatitude()*1E6),(int)(locLL2.getLongitude()*1E6));
		    		mapView.getProjection().toPixels(ll2, screenPtsLL2);    	
		    		canvas.drawLine(screenPts.x, screenPts.y, screenPtsLL2.x, screenPtsLL2.y, paintLayLine);
		    	};  
    		};
    	};
    }

    
    /**
     * Sets the layline half-angles, the on/off flag and the length together; they take effect on
     * the next draw.
     */
    public void  setLayLineAngles (int _upWind, int _downWind, boolean _paintLayLines, int _layLinesLength) {
    	upWind = _upWind;
    	downWind = _downWind;
    	paintLayLines  = _paintLayLines;
    	layLinesLength = _layLinesLength;
    }
    
    /**
     * Decodes the resource on every call and rotates it about its centre, returning the enlarged
     * bounding-box bitmap without cropping.
     */
    public Bitmap RotarImagen (int _drawable, double _grados) {

		Bitmap bMap = BitmapFactory.decodeResource(parentContext.getResources(), _drawable);
    	
		Matrix mat = new Matrix();
		mat.reset();
		mat.setRotate((float)_grados, (bMap.getWidth()/2),(bMap.getHeight()/2));
		
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
		
    	return bMapRotate;
	}

    /**
     * Rotates and then crops back to the original size: a 100×100 image at 45° grows to about 141
     * px, so about 41 px is trimmed, half from each side.
     */
    public Drawable RotarImagen (int _drawable, float _degrees) {
    	Bitmap bMap = BitmapFactory.decodeResource(parentContext.getResources(), _drawable);
		Matrix mat = new Matrix();
		mat.reset();
		mat.postRotate(_degrees);
	    Bitmap compRotBig = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
		int difWidth = compRotBig.getWidth() - bMap.getWidth();
		int difHeight = compRotBig.getHeight() - bMap.getHeight();
		Bitmap compRot = Bitmap.createBitmap(compRotBig, difWidth/2, difHeight/2, compRotBig.getWidth()-difWidth, compRotBig.getHeight()-difHeight);
		Drawable mRot = new BitmapDrawable(parentContext.getResources(), compRot);
		return mRot;
    	
    }
    
 }
