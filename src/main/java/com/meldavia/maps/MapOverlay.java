/*
 * Draws a sailing-navigation layer on a Google Maps MapView: loaded tracks, the recorded track,
 * course legs coloured by VMG, waypoint names with laylines, the start line, the active route and
 * the boat icon with its compass line. The setters only store lists and settings; each call to
 * draw reads that state and turns every latitude and longitude into a GeoPoint in micro-degrees
 * (value × 1E6, truncated), then into screen pixels through the MapView projection. Several
 * sections reuse and recolour the shared legLine and boatLine paints, so the order of sections in
 * draw matters. myLegPoints is rebuilt by the leg section and read later by the boat section of
 * the same call.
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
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

public class MapOverlay extends Overlay {
		
	  /**
	   * Helper for course differences and for projecting points, used by paintLayLines and by the
	   * route's distance circle.
	   */
	  FuncionesNauticas myFN = new FuncionesNauticas();
	  /**
	   * Projects layline end points from a waypoint by bearing and distance in metres.
	   */
	  private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations(); 
	  
	  Context parentContext;
	  List<Leg> myLegList;
	  /**
	   * Screen pixel positions of waypoints, rebuilt on every draw so they follow panning and
	   * zooming.
	   */
	  List<com.google.android.maps.GeoPoint> myWptGeoPoints = new ArrayList<com.google.android.maps.GeoPoint>();
	  List<Point> myWptPoints = new ArrayList<Point>();
	  /**
	   * Degrees off the wind for the upwind and downwind laylines, replaced by setLayLineAngles.
	   */
	  int upWind = 45;
	  int downWind = 45;
	  /**
	   * Layline length in nautical miles, multiplied by 1852 to get metres; at the default 0 the
	   * laylines have no length.
	   */
	  int layLinesLength=0;
	  Paint paintLayLine;
	  boolean paintLayLines = false;
	  List<com.google.android.maps.GeoPoint> myLegGeoPoints = new ArrayList<com.google.android.maps.GeoPoint>();
	  /**
	   * Pixel position of each leg's start, filled in list order by the leg section of draw; the
	   * boat section joins its last entry to the boat.
	   */
	  List<Point> myLegPoints = new ArrayList<Point>();
	  Paint legLine;
	  TheFastTrackActivity mTFT;
	  Boat myBoat;
	  int pX;
	  int pY;
	  Bitmap bitmapWind;
	  Paint paintWpt;
	  Paint paintAlert;
	  StartLine myStartLine;
	  float escalado;
	  List<Waypoint> myWptList = null;
	  /**
	   * Index into myWptList of the highlighted waypoint; -1 matches no index, so no waypoint
	   * turns red and no laylines are drawn.
	   */
	  int currentWpt = -1;
	  /**
	   * Starts as a RouteManager built with null so the field is not null before setMyRouteMgr is
	   * called.
	   */
	  RouteManager myRouteMgr = new RouteManager(null);
	  Paint boatLine;
	  Bitmap positionMark;
	  Bitmap bitmapBoat;
	  /**
	   * Screen size in pixels from the constructor, used to cull track segments and to size the
	   * high-contrast background.
	   */
	  int screenWidth = 0;
	  int screenHeight = 0;
	  /**
	   * Display density, read once by setScale during init.
	   */
	  float scale = 1;
	  Paint paintLine;
	  List<TrkPt> myTrkPtList;
	  /**
	   * Extra loaded tracks; while null the loaded-track section of draw is skipped.
	   */
	  LoadedTracksManager mLTM = null;
	  /*
	   * ---------------------------------------------------------------------------------------
	   *  						CONSTRUCTOR DE LA CLASE
	   * ---------------------------------------------------------------------------------------
	   */	
	public MapOverlay(TheFastTrackActivity _theFastTrack, Context _parentContext, int _width, int _height) {
			// Fields are assigned before init() because init reads mTFT for the density and the
			// icon resource.
			parentContext = _parentContext;
			escalado=0.9f;
			screenWidth = _width;
			screenHeight = _height;
			mTFT = _theFastTrack;
			init();
		}

    /*
     * ---------------------------------------------------------------------------------------
     * Guarda la escala de densidad de la pantalla
     * ---------------------------------------------------------------------------------------
     */
    private void setScale(){
        // Density is 1.0 at the baseline density and 1.5 or 2.0 on denser screens; it scales
        // waypoint text and the boat icon.
        scale = mTFT.getResources().getDisplayMetrics().density;
    }

    private float getScale(){
        return scale;
    }

    /**
     * Turns the icon-size preference into a factor and multiplies it by density: 0 doubles, 1
     * keeps and 2 halves the size, and any other value keeps 1. For example, density 2 with
     * preference 0 gives 4.
     */
    private float getIconScale(){
        float adjust = 1;
        switch (mTFT.getPreferenceMapPositionIconSize()) {
            case 0:
                adjust = 2;
                break;
            case 1:
                adjust = 1;
                break;
            case 2:
                adjust = 0.5f;
                break;
        }
        return getScale() * adjust;
    }

	/**
	 * The boat must be set before a waypoint with currentWpt's index is drawn, because
	 * paintLayLines reads it without a null check.
	 */
	public void setBoat(Boat _myBoat){
		myBoat = _myBoat;
	}
	
	/*
	 * ---------------------------------------------------------------------------------------
	 * 					Carga los tramos del recorrido seleccionado
	 * ---------------------------------------------------------------------------------------
	 */
	public void setLegList(List<Leg> _myLegList){
		// Keeps the caller's list itself, so later changes to that list show on the next draw.
		myLegList = new ArrayList<Leg>();
		myLegList = _myLegList;
	}

    /**
     * Keeps the caller's list; drawing waypoints, the start line and the route all depend on this
     * list being non-null.
     */
    public void setWptList(List<Waypoint> _myWptList){
        myWptList = new ArrayList<Waypoint>();
        myWptList = _myWptList;
    }

    public void setMyTrkPtList(List<TrkPt> myTrkPtList) {
        this.myTrkPtList = myTrkPtList;
    }

    public void setMyRouteMgr(RouteManager myRouteMgr) {
        this.myRouteMgr = myRouteMgr;
    }

    public void setCurrentWpt(int _currentWpt){
        currentWpt = _currentWpt;
    }

    public void setmLTM(LoadedTracksManager mLTM) {
        this.mLTM = mLTM;
    }

    public int getCurrentWpt(){
        return currentWpt;
    }


    public StartLine getMyStartLine() {
		return myStartLine;
	}

	public void setMyStartLine(StartLine myStartLine) {
		this.myStartLine = myStartLine;
	}
	
    public void updateBoatBitmap(){

        // Re-reads the position icon chosen in preferences; rotateImage later turns this bitmap to
        // the boat's bearing on every draw.
        bitmapBoat = BitmapFactory.decodeResource(parentContext.getResources(),
                mTFT.getDrawableMapPositionIcon(1));
    }

	/*
	 * ---------------------------------------------------------------------------------------
	 * Método que inicializa todos los datos de la clase cuando se crea
	 * ---------------------------------------------------------------------------------------
	 */
	public void init() {
        // setScale must run before paintWpt's text size is set, since that size is 18 times the
        // scale.
        setScale();
        updateBoatBitmap();
		bitmapWind = BitmapFactory.decodeResource(parentContext.getResources(),R.drawable.wind_arrow);	
	    // Size of the wind arrow bitmap, kept in pX and pY.
	    pX = bitmapWind.getWidth(); 
	    pY = bitmapWind.getHeight();
        legLine =  new Paint(Paint.ANTI_ALIAS_FLAG);
        legLine.setColor(Color.BLUE);
        legLine.setStrokeWidth(3);
        boatLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Grey used for the line from the last leg point to the boat; draw sets it back to this
        // value after drawing the red compass line.
        boatLine.setColor(Color.rgb(166, 166, 166));
        boatLine.setStrokeWidth(3);
	    paintAlert =  new Paint(Paint.ANTI_ALIAS_FLAG);
	    paintAlert.setStrokeWidth(2);
	    paintAlert.setColor(Color.RED);
		paintAlert.setTextAlign(Paint.Align.CENTER);
	    // Fixed 48-pixel text used to draw the "?" over a boat without a position fix.
	    paintAlert.setTextSize(48);
	    paintWpt =  new Paint(Paint.ANTI_ALIAS_FLAG);
	    paintWpt.setStrokeWidth(1);
	    paintWpt.setColor(Color.DKGRAY);
		paintWpt.setTextAlign(Paint.Align.CENTER);
	    // For example, 18 × 1.5 = 27 pixels on a density-1.5 screen.
	    paintWpt.setTextSize(18 * getScale());
	    paintLine =  new Paint(Paint.ANTI_ALIAS_FLAG); 
	    paintLine.setStrokeWidth(2);
	    paintLine.setColor(Color.DKGRAY);
	    paintLine.setColorFilter(null);
	    // Stroke style so circles and paths drawn with this paint are outlines.
	    paintLine.setStyle(Paint.Style.STROKE);
	    paintLayLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paintLayLine.setColor(Color.rgb(60, 60, 60));
	    paintLayLine.setStrokeWidth((float) 1);
	}
	
	/*
	 * ---------------------------------------------------------------------------------------
	 * Nos permite rotar una imagen un número de grados. 
	 * Lo usamos para que la flecha del barco siga la orientación del mismo.
	 * ---------------------------------------------------------------------------------------
	 */
	public Bitmap rotateImage(Bitmap _bMap, double _grados) {
		Matrix mat = new Matrix();
		Bitmap bMapRotate;
		
        mat.reset();  
          
        // implement the rotation around the center  
        mat.setRotate((float) _grados, _bMap.getWidth() / 2, _bMap.getHeight() / 2);   
         // The filter flag smooths the rotated pixels; for angles that aren't multiples of 90 the
         // result is larger than the source, so callers centre it through setBounds.
         bMapRotate = Bitmap.createBitmap(_bMap, 0, 0, _bMap.getWidth(), _bMap.getHeight(), mat, true);
        
		return bMapRotate;
	}
	
	/*
	 * ---------------------------------------------------------------------------------------
	 * MÉTODO DRAW 
	 * Es el método que se encarga de pintar sobre el canvas
	 * ---------------------------------------------------------------------------------------
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Filled in the boat section and read again for the leg-to-boat line and the compass line.
        Point screenPtsBoat = new Point();

        if(!shadow)
            super.draw(canvas, mapView, false);

        // Contrast mode converts a pixel box three screens wide and high, from (-w,-h) to (2w,2h),
        // into map coordinates and paints it white under the rest, so panning during the frame
        // still shows white; with 480×800 the box runs from (-480,-800) to (960,1600).
        if(mTFT.mMapViewController.isContrast()){
            //Pintamos un recuadro blanco por debajo al tamaño de lo que se ve en pantalla
            Waypoint wpt1 = new Waypoint(mapView.getProjection().fromPixels(-screenWidth, -screenHeight).getLatitudeE6() / 1E6,
                            mapView.getProjection().fromPixels(-screenWidth, -screenHeight).getLongitudeE6() / 1E6);
            Waypoint wpt2 = new Waypoint(mapView.getProjection().fromPixels(2 * screenWidth, 2 * screenHeight).getLatitudeE6() / 1E6,
                            mapView.getProjection().fromPixels(2 * screenWidth, 2 * screenHeight).getLongitudeE6() / 1E6);
            drawHighContrast(wpt1, wpt2, new Paint(), canvas, mapView);
        }

        if(mLTM != null){
            // Each loaded track is sampled so that about MAX_PTS_LOADED_TRK_MAPVIEW segments are
            // drawn; with fewer points than that, integer division gives 0 and jump becomes 1, so
            // every point is used.
            for(int k = 0; k < mLTM.size(); k ++){
                List<TrkPt> curTrkPtList = mLTM.getTrackManager(k).getMyTrkPtList();
                // A loaded track with no points has nothing to draw.
                if (curTrkPtList.isEmpty()) continue;
                int mSize = 10;
                legLine.setColor(mLTM.getTrackManager(k).getColor());
                legLine.setStrokeWidth(mLTM.getTrackManager(k).getStrokeWidth());
                legLine.setStrokeCap(Paint.Cap.ROUND);
                int jump = curTrkPtList.size() / Constants.MAX_PTS_LOADED_TRK_MAPVIEW;
                if(jump == 0)
                    jump = 1;

                int i, j;
                // j trails i by one step, so each segment joins the last two sampled points; the
                // first pass joins point 0 to itself, and drawMapLine skips that zero-length line.
                for (i = 0, j = 0; i < curTrkPtList.size(); j = i, i+=jump)
                    drawMapLine(curTrkPtList.get(j).getAsWaypoint(), curTrkPtList.get(i).getAsWaypoint(),
                            legLine, canvas, mapView, true);

                // The sampling loop can stop before the last point, so one more segment runs from
                // the last sampled index j to the final point; with a single point, i is 0 and
                // nothing is drawn.
                i = curTrkPtList.size() - 1;

                if(i > 0)
                    drawMapLine(curTrkPtList.get(j).getAsWaypoint(), curTrkPtList.get(i).getAsWaypoint(),
                            legLine, canvas, mapView, true);
                //Ponemos un círculo en la primera parte del track cargado
                Point screenPts = new Point();
                Waypoint mWpt = curTrkPtList.get(0).getAsWaypoint();
                com.google.android.maps.GeoPoint myGeoPoint = new com.google.android.maps.GeoPoint(
                        (int)(mWpt.getLatitude()*1E6), (int)(mWpt.getLongitude()*1E6));
                mapView.getProjection().toPixels(myGeoPoint, screenPts);
                // FILL here makes the start circle, end square and middle arrow solid; lines are
                // stroked either way.
                legLine.setStyle(Paint.Style.FILL);
                canvas.drawCircle(screenPts.x, screenPts.y, 10, legLine);
                // The track name goes one text height below the start circle.
                canvas.drawText(mLTM.getTrackManager(k).getName(), screenPts.x, screenPts.y + paintWpt.getTextSize(), paintWpt);
                //Ponemos un rectángulo en la última parte del track cargado
                mWpt = curTrkPtList.get(curTrkPtList.size() - 1).getAsWaypoint();
                myGeoPoint = new com.google.android.maps.GeoPoint(
                (int)(mWpt.getLatitude()*1E6), (int)(mWpt.getLongitude()*1E6));
                mapView.getProjection().toPixels(myGeoPoint, screenPts);
                canvas.drawRect(screenPts.x - mSize, screenPts.y - mSize, screenPts.x + mSize, screenPts.y + mSize, legLine);
                // Middle index of the track. With 1 point, mPtr is 0 but there is no next point,
                // so the check below skips the arrow; with 5 points, the arrow uses points 2 and
                // 3.
                int mPtr = (curTrkPtList.size() - 1)/2;

                //Ponemos una flecha indicando la mitad del recorrido cargado y su sentido
                if(mPtr >= 0 && mPtr <= curTrkPtList.size() - 2){
                    Waypoint mWptNext = curTrkPtList.get(mPtr + 1).getAsWaypoint();
                    mWpt = curTrkPtList.get(mPtr).getAsWaypoint();
                    com.google.android.maps.GeoPoint myGeoPoint2 = new com.google.android.maps.GeoPoint(
                    (int)(mWpt.getLatitude()*1E6), (int)(mWpt.getLongitude()*1E6));
                    mapView.getProjection().toPixels(myGeoPoint2, screenPts);
                    Matrix mMatrix = new Matrix();
                    RectF bounds = new RectF();
                    Path mPath = new Path();
                    // Builds a triangle 20 pixels wide and 40 high, tip pointing up the screen,
                    // centred on the middle point.
                    mPath.setLastPoint(screenPts.x - mSize, screenPts.y + 20);
                    mPath.lineTo(screenPts.x, screenPts.y - 20);
                    mPath.lineTo(screenPts.x + mSize, screenPts.y + 20);
                    mPath.close();
                    mPath.computeBounds(bounds, true);
                    // bearingTo gives degrees east of true north, so 0 leaves the tip up and 90
                    // turns it right, matching screen rotation about the triangle's centre.
                    float rotAngle = mWpt.getLocation().bearingTo(mWptNext.getLocation());
                    mMatrix.postRotate(rotAngle, ((bounds.right + bounds.left) / 2), ((bounds.bottom + bounds.top) / 2));
                    mPath.transform(mMatrix);
                    canvas.drawPath(mPath, legLine);
                }

            }

        }

		///////////// PINTAR EL TRACK  ////////////////////////////////////////////////////
		if(myTrkPtList != null && mTFT.getPreferenceShowTrack()){
			legLine.setColor(mTFT.mTrackMgr.getColor());
			legLine.setStrokeWidth(mTFT.mTrackMgr.getStrokeWidth());
			legLine.setStrokeCap(Paint.Cap.ROUND);
            // The recorded track draws its last 166 points one by one and samples the older part
            // with a step of size/334. For 1000 points, jump is 2 and m is 834: points 0 to 832 go
            // in steps of 2, then 834 to 999 one by one.
            int lastSegment = 166;
			//aquí recorremos la lista
			int j = 0;
            int m = myTrkPtList.size() - lastSegment;
            int jump = myTrkPtList.size() / 334;

            if(jump == 0)
                    jump = 1;

            // Fewer than 166 points makes m negative; clamping to 0 skips the sampled loop and
            // draws every point in the second loop.
            if(m < 0)
                m = 0;

            for (int i = 0; i < m ; j = i, i+= jump)
                drawMapLine(myTrkPtList.get(j).getAsWaypoint(), myTrkPtList.get(i).getAsWaypoint(),
                        legLine, canvas, mapView, true);
            // j carries the last sampled index from the first loop, so the detailed part joins
            // onto it without a gap.
            for (int i = m; i < myTrkPtList.size() ; j = i, i++)
                drawMapLine(myTrkPtList.get(j).getAsWaypoint(), myTrkPtList.get(i).getAsWaypoint(),
                        legLine, canvas, mapView, true);

            // Joins the latest track point to the boat's current position; this reads myBoat
            // without a null check.
            if(myTrkPtList.size() > 0){
                drawMapLine(myTrkPtList.get(myTrkPtList.size() - 1).getAsWaypoint(), myBoat.getAsWaypoint(),
                            legLine, canvas, mapView, true);
            }
		}
		
		
		
		//////////////// DIBUJAR EL DERROTERO
		if (myLegList != null){
			// Cleared each draw because leg positions in pixels change with the map view.
			myLegPoints.clear();
			
			//aquí recorremos la lista
			for (int i=0; i<myLegList.size(); i++){
				
				Point screenPts = new Point();
				
				com.google.android.maps.GeoPoint myGeoPoint = new com.google.android.maps.GeoPoint(
						(int)(myLegList.get(i).getStartLatitude()*1E6), (int)(myLegList.get(i).getStartLongitude()*1E6));
				mapView.getProjection().toPixels(myGeoPoint, screenPts);		
				myLegPoints.add(screenPts);
				
				// A leg line is drawn from the previous leg start to this one, coloured by the
				// previous leg's VMG.
				if (i > 0){
					//Calculamos un tono de gradiente según la VMG del tramo anterior
					
					int redIntensity = (int)(128 - ((myLegList.get(i - 1).getVmg() * 128) / 20));
					
					if(redIntensity < 0){
						redIntensity = 0;
					}
					
					if(redIntensity > 128){
						redIntensity = 128;
					}
					
					legLine.setColor(Color.rgb(255, redIntensity, 0));
					
					canvas.drawLine(myLegPoints.get(i-1).x, myLegPoints.get(i-1).y,
							myLegPoints.get(i).x, myLegPoints.get(i).y, legLine);
				}
			}
		}
		
		//////////////// DIBUJAR EL MARCADOR DEL WPT ACTIVO
		if (myWptList != null){
	
			myWptPoints.clear();
			
			//aquí recorremos la lista
			for (int i=0; i<myWptList.size(); i++){
				
				Point screenPts = new Point();
				
				com.google.android.maps.GeoPoint myGeoPoint = new com.google.android.maps.GeoPoint(
						(int)(myWptList.get(i).getLatitude()*1E6),	
						(int)(myWptList.get(i).getLongitude()*1E6));		
				mapView.getProjection().toPixels(myGeoPoint, screenPts);		
				myWptPoints.add(screenPts);

				legLine.setColor(Color.rgb(160, 160, 160));
				
				// Only the current waypoint gets red text and laylines; all others use dark grey.
				// The colour is set every time because paintWpt is shared.
				if(i == getCurrentWpt()){
                    paintWpt.setColor(Color.RED);
					paintLayLines(i, canvas, mapView, screenPts);

				}else{
                    paintWpt.setColor(Color.DKGRAY);
				}

                // Names are drawn one text height below the waypoint's pixel.
                canvas.drawText(myWptList.get(i).getName(), myWptPoints.get(i).x, myWptPoints.get(i).y
                        + paintWpt.getTextSize(), paintWpt);

			}
				// The start line, like the route below, is drawn only when a waypoint list is set,
				// since it sits inside that check.
				if (myStartLine != null){		
					Paint startLine =  new Paint(Paint.ANTI_ALIAS_FLAG);
					startLine.setColor(Color.rgb(50, 50, 50));
					startLine.setStrokeWidth(5);
					
					Point screenPts1 = new Point();
					Point screenPts2 = new Point();
					
					com.google.android.maps.GeoPoint myGeoPoint1 = new com.google.android.maps.GeoPoint(
							(int)(myStartLine.getBuoy(0).getLatitude()*1E6),
							(int)(myStartLine.getBuoy(0).getLongitude()*1E6));
					
					com.google.android.maps.GeoPoint myGeoPoint2 = new com.google.android.maps.GeoPoint(
							(int)(myStartLine.getBuoy(1).getLatitude()*1E6),	
							(int)(myStartLine.getBuoy(1).getLongitude()*1E6));
					
					mapView.getProjection().toPixels(myGeoPoint1, screenPts1);
					mapView.getProjection().toPixels(myGeoPoint2, screenPts2);
					
					canvas.drawLine(screenPts1.x, screenPts1.y, screenPts2.x, screenPts2.y, startLine);
				}
				
			// Route entries are indices into myWptList; a segment runs from each route waypoint to
			// the next, plus one from the start line middle to the first when isAfterStart is
			// true.
			if (myRouteMgr.size() > 0){
				Paint routeLine =  new Paint(Paint.ANTI_ALIAS_FLAG);
				routeLine.setStyle(Paint.Style.STROKE);
				routeLine.setStrokeWidth(myRouteMgr.getStrokeWidth());
				routeLine.setColor(myRouteMgr.getColor());
	            //// If the route is not active, the color changes
	            if (!myRouteMgr.isRouteActive())
	                routeLine.setColor(Color.rgb(120, 120, 120));

				int k,m;
				k=0;

	            try {
	                while(k <= myRouteMgr.size() - 1){
	                    // m is the myWptList position of the k-th route point.
	                    m = myRouteMgr.wptList.get(k);
	                    if(k == 0 && myRouteMgr.isAfterStart()){
	                        drawMapLine(myRouteMgr.getStartMiddleWpt(), myWptList.get(m), routeLine , canvas, mapView, false);
	                    }
	                    if(k < myRouteMgr.size() - 1)
	                        drawMapLine(myWptList.get(m), myWptList.get(myRouteMgr.wptList.get(k + 1)), routeLine , canvas, mapView, false);

	                    // Around the route's current waypoint, a circle shows getDist2Wpt: that
	                    // distance is projected due north (course 0), and the vertical pixel gap
	                    // to the waypoint becomes the radius.
	                    if(k ==  myRouteMgr.getCurrentWptIdx()){
	                        com.google.android.maps.GeoPoint myGeoPoint1 = new com.google.android.maps.GeoPoint(
	                                        (int)(FuncionesNauticas.ProyectaLatidud(
	                                                myWptList.get(m).getLatitude(),
	                                                        myWptList.get(m).getLongitude(),
	                                                                0,
	                                                      myRouteMgr.getDist2Wpt()
	                                                        ) * 1E6),
	                                        (int)(FuncionesNauticas.ProyectaLongitud(
	                                                myWptList.get(m).getLatitude(),
	                                                myWptList.get(m).getLongitude(),
	                                                0,
	                                                myRouteMgr.getDist2Wpt()
	                                        ) * 1E6));

	                        Point screenPts1 = new Point();
	                        mapView.getProjection().toPixels(myGeoPoint1,screenPts1);

	                        Point screenPts2 = new Point();
	                        com.google.android.maps.GeoPoint myGeoPoint2 = new com.google.android.maps.GeoPoint(
	                                        (int)(myWptList.get(m).getLatitude() * 1E6),
	                                        (int)(myWptList.get(m).getLongitude() * 1E6));
	                        mapView.getProjection().toPixels(myGeoPoint2,screenPts2);
	                        int radius = Math.abs(screenPts2.y - screenPts1.y);
	                        canvas.drawCircle(screenPts2.x, screenPts2.y, radius,  routeLine);
	                    }
	                    k++;
	                }


	            } catch (Exception e) {
	                // Any exception while drawing the route is only logged, so the boat section
	                // below still draws in the same frame.
	                com.meldavia.util.Log.d("TFT", "MapOverlay. onDraw " + e.getMessage());
	            }
			}
		}		
		
		//////////// DIBUJAR EL BARCO
		if (myBoat != null){			
									
				//Poner el barco
				com.google.android.maps.GeoPoint myGeoPointBoat = new com.google.android.maps.GeoPoint(
					(int)(myBoat.getLatitude()*1E6),
								(int)(myBoat.getLongitude()*1E6));
				mapView.getProjection().toPixels(myGeoPointBoat, screenPtsBoat);
				
				// A new rotated copy of the icon is made on each draw from the boat's bearing.
				positionMark = rotateImage(bitmapBoat, myBoat.getBearing());
				Drawable drBoat = new BitmapDrawable(positionMark);

                float iconScale = getIconScale();

                // Bounds are centred on the boat pixel and scaled by getIconScale. A 24-pixel icon
                // with factor 4 gives a half size of 12 × 4 = 48, so a 96-pixel box.
                drBoat.setBounds(
                        (screenPtsBoat.x - (int) (drBoat.getIntrinsicWidth() / 2 * iconScale)),
                        (screenPtsBoat.y - (int) (drBoat.getIntrinsicHeight() / 2 * iconScale)),
                        (screenPtsBoat.x + (int) (drBoat.getIntrinsicWidth() / 2 * iconScale)),
                        (screenPtsBoat.y + (int) (drBoat.getIntrinsicHeight() / 2 * iconScale)));

                // myLegPoints gets one entry per leg in the leg section above, so a non-empty leg
                // list guarantees a last point to join to the boat.
                if (myLegList != null && getCurrentWpt() >= 0 && myLegList.size() > 0){
                    canvas.drawLine(myLegPoints.get(myLegPoints.size() - 1).x, myLegPoints.get(myLegPoints.size() - 1).y,
                                    screenPtsBoat.x, screenPtsBoat.y, boatLine);
				}
				
				drBoat.draw(canvas);

                if(mTFT.isCompassActiveForUser()){
                    // 0.6 of the larger map side makes the line run past the screen edge when the
                    // boat is near the centre.
                    float radius = (float) (Math.max(mapView.getWidth(), mapView.getHeight()) * 0.6);
                    float position = mTFT.getCompass().getAzimuth();

                    // The compass line is red; boatLine goes back to grey after it for the
                    // leg-to-boat lines.
                    boatLine.setColor(Color.RED);

                    // The azimuth is in degrees clockwise from up: x uses sine and y subtracts
                    // cosine because screen y grows downward, so 0 points up and 90 points right.
                    canvas.drawLine(
                                screenPtsBoat.x,
                                screenPtsBoat.y,
                                (float) (screenPtsBoat.x + radius * Math.sin(position * Math.PI / 180)),
                                (float) (screenPtsBoat.y - radius * Math.cos(position * Math.PI / 180)),
                                boatLine);
                    boatLine.setColor(Color.rgb(166, 166, 166));
                }
				
				if(!myBoat.isLocalized()){
					// The "?" is centred on the boat and shifted down by half its text size.
					canvas.drawText("?",
									screenPtsBoat.x, 
									screenPtsBoat.y+(paintAlert.getTextSize()/2), 
									paintAlert);
				}
			
				//Poner el viento
				if(!myBoat.isWindDirAuto()){
                    // With a manual wind direction, the wind button shows the arrow turned by the
                    // wind direction plus 180. The Drawable overload of RotarImagen is the one
                    // used, since setImageDrawable needs a Drawable.
                    mTFT.buttonWindStatus.setImageDrawable(this.RotarImagen(R.drawable.wind_arrow, myBoat.getWindDir()+180));
                    mTFT.buttonWindStatus.setVisibility(View.VISIBLE);
                }
			
		}		
	}
	
	/*
	 * ---------------------------------------------------------------------------------------
	 * Método que se encarga de pintar una línea entre dos waypoints, cada uno con su lat, lon.
	 * ---------------------------------------------------------------------------------------
	 */
	private void drawMapLine(Waypoint _wpt1, Waypoint _wpt2, Paint _paint,  Canvas _canvas,
									MapView _mapView, Boolean _isTrack) {
		// Converts both waypoints to pixels, then draws only if the ends differ.
		Point screenPts1 = new Point();
		Point screenPts2 = new Point();
		
		com.google.android.maps.GeoPoint myGeoPoint1 = new com.google.android.maps.GeoPoint(
                        (int)(_wpt1.getLatitude() * 1E6), (int)(_wpt1.getLongitude() * 1E6));

		com.google.android.maps.GeoPoint myGeoPoint2 = new com.google.android.maps.GeoPoint(
                        (int)(_wpt2.getLatitude() * 1E6), (int)(_wpt2.getLongitude() * 1E6));

		_mapView.getProjection().toPixels(myGeoPoint1, screenPts1);
		_mapView.getProjection().toPixels(myGeoPoint2, screenPts2);

		// For tracks (_isTrack true), a segment is drawn only when some end has x in
		// 0..screenWidth and some end has y in 0..screenHeight, not always the same end. A segment
		// from (-50,100) to (300,-20) passes on x through the second end and on y through the
		// first. Route lines pass _isTrack false and skip the bounds test.
		if (!(screenPts1.x == screenPts2.x && screenPts1.y == screenPts2.y) &&
            ( (screenPts1.x >= 0 && screenPts1.x <= screenWidth)
            || (screenPts2.x >= 0 && screenPts2.x <= screenWidth) || !_isTrack)
            && ( (screenPts1.y >= 0 && screenPts1.y <= screenHeight)
            || (screenPts2.y >= 0 && screenPts2.y <= screenHeight) || !_isTrack)
                )
                /*
                 * --------------------------------------------------
                 * Pintamos líneas solamente si está dentro de la zona acotada en la pantalla
                 * --------------------------------------------------
                 */
				_canvas.drawLine(screenPts1.x, screenPts1.y, screenPts2.x, screenPts2.y, _paint);
	}

    /**
     * Draws two laylines from the current waypoint's pixel, only with a manual wind direction and
     * laylines turned on. myBoat must be set.
     */
    public void paintLayLines(int i, Canvas canvas, MapView mapView, Point screenPts) {
        int layLineAngle1;
        int layLineAngle2;
        int extraAngle;

        if (!myBoat.isWindDirAuto() && paintLayLines) {

            int diffAngle = myFN.DiferenciaRumbos((int) (myWptList.get(i).getBearingFSL()), (int) myBoat.getWindDir());
            // Laylines are drawn only when the waypoint's bearing is within 60 degrees of the wind
            // or at least 120 from it; between 60 and 120 nothing is drawn.
            if (diffAngle <= 60 || diffAngle >= 120) {
                if (myBoat.getLegWindType(myWptList.get(i)) == Constants.LEG_UP_WIND) {
                    // Upwind laylines run downwind of the mark at windDir+180 ± upWind: wind 0 and
                    // upWind 45 give 225 and 135. Downwind ones use windDir ± downWind, such as 45
                    // and -45.
                    extraAngle = upWind;
                    layLineAngle1 = (int) myBoat.getWindDir() + 180 + extraAngle;
                    layLineAngle2 = (int) myBoat.getWindDir() + 180 - extraAngle;
                } else {
                    extraAngle = downWind;
                    layLineAngle1 = (int) myBoat.getWindDir() + extraAngle;
                    layLineAngle2 = (int) myBoat.getWindDir() - extraAngle;
                }

                Point screenPtsLL1 = new Point();
                //Proyectamos el punto a la longitud de la layline (millas náuticas a metros)
                android.location.Location locLL1 = myCalcs.projectWaypoint(
                        myWptList.get(i).getLatitude(), myWptList.get(i).getLongitude(),
                        layLineAngle1, layLinesLength * 1852);

                com.google.android.maps.GeoPoint ll1 = new com.google.android.maps.GeoPoint(
                        (int) (locLL1.getLatitude() * 1E6), (int) (locLL1.getLongitude() * 1E6));

                mapView.getProjection().toPixels(ll1, screenPtsLL1);

                // Both lines start from the waypoint's screen pixel, which the caller has already
                // projected.
                canvas.drawLine(screenPts.x, screenPts.y, screenPtsLL1.x, screenPtsLL1.y, paintLayLine);

                Point screenPtsLL2 = new Point();
                android.location.Location locLL2 = myCalcs.projectWaypoint(
                        myWptList.get(i).getLatitude(), myWptList.get(i).getLongitude(),
                        layLineAngle2, layLinesLength * 1852);
                com.google.android.maps.GeoPoint ll2 = new com.google.android.maps.GeoPoint(
                        (int) (locLL2.getLatitude() * 1E6), (int) (locLL2.getLongitude() * 1E6));

                mapView.getProjection().toPixels(ll2, screenPtsLL2);

                canvas.drawLine(screenPts.x, screenPts.y, screenPtsLL2.x, screenPtsLL2.y, paintLayLine);
            }
        }
    }

    /**
     * Stores layline settings for the next draw: the angles in degrees, whether to paint, and the
     * length in nautical miles.
     */
    public void setLayLineAngles(int _upWind, int _downWind, boolean _paintLayLines, int _layLinesLength) {
        upWind = _upWind;
        downWind = _downWind;
        paintLayLines = _paintLayLines;
        layLinesLength = _layLinesLength;
    }

    /*
	 * ---------------------------------------------------------------------------------------
	 * Nos permite rotar una imagen un número de grados. 
	 * ---------------------------------------------------------------------------------------
	 */
	public Bitmap RotarImagen(int _drawable, double _grados ){
		// Returns a rotated bitmap whose size grows with the angle, the same way rotateImage works
		// but decoding the resource first.
		Bitmap bMap = BitmapFactory.decodeResource(parentContext.getResources(), _drawable);
		Matrix mat = new Matrix();
		Bitmap bMapRotate;
		
        mat.reset();  
          
        // implement the rotation around the center  
        mat.setRotate((float) _grados,bMap.getWidth()/2, bMap.getHeight()/2);   
         bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
        
		return bMapRotate;
	}
	
	/**
	 * Returns a Drawable of the same size as the source image, so a button keeps its layout size
	 * as the arrow turns.
	 */
	public Drawable RotarImagen(int _drawable, float _degrees ){
		Bitmap bMap = BitmapFactory.decodeResource(parentContext.getResources(), _drawable);
		Bitmap compRotBig, compRot;
		Matrix mat = new Matrix();
		Drawable mRot;

        mat.reset();  

        // The rotated bitmap grows; it is cropped back to the original size below
        mat.postRotate(_degrees);
        compRotBig = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);

        // Crops the centre of the enlarged bitmap back to the source size. A 100×100 image turned
        // 45 degrees becomes about 142×142; a difference of 42 gives a crop from (21,21) of
        // 100×100.
        int difWidth = (compRotBig.getWidth() - bMap.getWidth());
        int difHeight = (compRotBig.getHeight() - bMap.getHeight());
        compRot = Bitmap.createBitmap(compRotBig,  difWidth / 2 ,  difHeight / 2, compRotBig.getWidth() - difWidth, compRotBig.getHeight() - difHeight);
        

        // The resources-aware BitmapDrawable constructor sets the drawable's density from the
        // resources.
        mRot = new BitmapDrawable(parentContext.getResources(), compRot);

		return mRot;
	}

    /**
     * Paints a white rectangle covering the area being shown
     */
    private void drawHighContrast(Waypoint _wpt1, Waypoint _wpt2, Paint _paint,  Canvas _canvas, MapView mapView) {

        // Converts the two corner coordinates back to pixels for the current projection and fills
        // the rectangle between them with white.
        Point screenPts1 = new Point();
        Point screenPts2 = new Point();

        com.google.android.maps.GeoPoint myGeoPoint1 = new com.google.android.maps.GeoPoint(
                (int)(_wpt1.getLatitude() * 1E6), (int)(_wpt1.getLongitude() * 1E6));

        com.google.android.maps.GeoPoint myGeoPoint2 = new com.google.android.maps.GeoPoint(
                (int)(_wpt2.getLatitude() * 1E6), (int)(_wpt2.getLongitude() * 1E6));

        mapView.getProjection().toPixels(myGeoPoint1, screenPts1);
        mapView.getProjection().toPixels(myGeoPoint2, screenPts2);

        _paint.setColor(Color.WHITE);
        _paint.setStyle(Paint.Style.FILL);

        _canvas.drawRect(screenPts1.x, screenPts1.y, screenPts2.x, screenPts2.y, _paint);
    }


  }
