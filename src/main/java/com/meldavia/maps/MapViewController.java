/*
 * Runs an osmdroid map inside a host layout: activateMap builds the view, picks its base tile
 * source from the saved map-type preference, stacks sea-mark, weather and contour tile layers and
 * then the waypoint, start-line, leg and track-start overlays, and desactivateMap takes it down
 * again while keeping the zoom. A touch listener and a rotation detector turn gestures into
 * long-press dialogs and manual rotation, and animateTo and orientateNorth drive heading-up or
 * north-up orientation. updateCustomMap fits a raster chart to the map's current metres per pixel.
 * Most methods cast the stored view to MapView, so activateMap must have built it first.
 */
package com.meldavia.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldavia.custommap.Calibration;
import com.meldavia.custommap.ChartPoint;
import com.meldavia.custommap.NauticalChart;
import com.meldavia.downloadmap.SavedMapsUtils;
import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.FuncionesNauticas;
import com.meldavia.thefasttrack.Leg;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.StartLine;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.Waypoint;
import com.meldavia.util.BitmapHandler;
import com.meldavia.util.Connectivity;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Receives rotation callbacks from its own RotationGestureDetector, which the touch listener feeds
 * every event that is not swallowed by screen-lock mode.
 */
public class MapViewController implements RotationGestureDetector.OnRotationGestureListener {
    public static final int WPT  = 0;
    public static final int LEG  = 1;
    public static final int TTL  = 2;
    
    
    /**
     * Ratios of chart metres per pixel to map metres per pixel, recomputed by each updateCustomMap
     * call; a value of 0.5 means one chart pixel covers half a screen pixel.
     */
    double chartScaledWidth, chartScaledHeight ;
    
    /**
     * Set by calibrateCustomMap and handed to the chart only when the chart's file name matches.
     */
    private Calibration mCalibration;
    /**
     * Current raster chart, or null when none is loaded; the touch listener checks it to choose
     * the calibration dialog over the plain long-press dialog.
     */
    NauticalChart mChart;
    
    /**
     * Only MAP_OSM has a branch in activateMap, desactivateMap and the overlay methods, so other
     * values leave the map view untouched.
     */
    private int currentMapViewType = Constants.MAP_GOOGLE_V1;
    /**
     * Must be true before the overlay methods run, because each of them does nothing while it is
     * false; activateMap sets it first for that reason.
     */
    private boolean visible = false;
    /**
     * Zoom to apply on the next activation; desactivateMap stores the live zoom here through
     * setZoomLevel so the map reopens at the same scale.
     */
    private int zoomLevel = 17;
    /**
     * Cache limit passed to TileCleaner each time activateMap starts a TileCleanerThread.
     */
    int tilesCacheSizeMB = 100;    
    
    /**
     * Size given at construction; mapViewWidth is also used as the width when undoing rotation for
     * a long press.
     */
    private int mapViewWidth, mapViewHeight;
    ViewGroup contentLayout;
    Context parentContext;
    TheFastTrackActivity TFT;
    
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP against Constants.MILLIS_LONGCLICK to
     * detect a long press.
     */
    public long clickStart = System.currentTimeMillis();
    /**
     * Touch position at ACTION_DOWN, used as the origin for the move threshold during ACTION_MOVE.
     */
    public float lastKnownX ;
    public float lastKnownY ; 
    
    public ItemizedOverlayManager mItemizedOverlayManager;
    /**
     * Created and started on each ACTION_DOWN and stopped on the following ACTION_UP.
     */
    public VibrateAfterPeriod mVAP = null;
    
    // View del mapa
    IMapView mMapView;
    
    /**
     * Replaced with a fresh instance by addTiles on every activation, so the one built in the
     * constructor is only in place until then.
     */
    public MapOverlayOSM mMapBitmapsOverlayOSM;
            
    private com.google.android.maps.MapView googleV1MV;
    
    //To store Weather Maps Types
    public boolean weatherMap = false;
    /**
     * Read by addTiles only while weatherMap is true; it selects which weather tile layer is
     * stacked.
     */
    public int weatherMapType = 0;
    
    /**
     * Plain flag behind isRotable and setRotable; the rotation gestures and animateTo consult
     * TFT.mRotationManager, not this field.
     */
    protected boolean isRotable=false;
    private RotationGestureDetector mRotationDetector;
    /**
     * Map orientation captured at ACTION_DOWN; OnRotation subtracts the gesture angle from it, so
     * the rotation is relative to where the gesture began.
     */
    private float curAngle = 0;
    
    /**
     * Bitmap produced by updateCustomMap, either the whole chart scaled down or a scaled crop
     * around the visible area.
     */
    Bitmap resizedBitmap;
    
    //Contrast mode flag
    private boolean contrast = false;
    
    //To store if there is connection
    private boolean mapConnected = true;
    
    //To store if there is connection bfor setting contrast
    private boolean wasConnectedBeforeContrast = true;
    
    /**
     * Only stores its arguments and builds helpers; no map view exists until activateMap runs, so
     * view-dependent methods must not be called before that.
     */
    public MapViewController(  Context _parentContext,   ViewGroup _contentLayout, int _width, int _height, int _tilesCacheSizeMB, TheFastTrackActivity _TFT, boolean _rotable) {
        parentContext = _parentContext;
        contentLayout = _contentLayout;
        mapViewWidth  = _width;
        mapViewHeight = _height; 
        tilesCacheSizeMB = _tilesCacheSizeMB;
        TFT = _TFT;
        
        mItemizedOverlayManager = new ItemizedOverlayManager(parentContext, TFT);
        isRotable = _rotable;
        
        mRotationDetector = new RotationGestureDetector(this);
        
        mMapBitmapsOverlayOSM = new MapOverlayOSM(TFT, parentContext, mapViewWidth, mapViewHeight); 
    }
    
    /**
     * Sets the orientation from the gesture angle and marks the session as user-rotated, which
     * animateTo later turns back into heading-driven rotation. Nothing happens when the rotation
     * manager says rotation is not allowed now.
     */
    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
        
        if (TFT.mRotationManager.isRotableNow()) {
            TFT.mRotationManager.setCurSessionPref(RotationManager.ROTATION_STATUS_ROTATE_BY_USER);
            // Example: curAngle 30 and a gesture angle of 10 give an orientation of 20.
            float rotAngle = rotationDetector.getAngle();
            ((MapView)mMapView).setMapOrientation(curAngle - rotAngle);
        }
    }
    
    public NauticalChart getNauticalChart (){
        return mChart;
    }
    
    public Calibration getCalibration () {
        return mCalibration;
    }
    
    public Bitmap getResizedBitmap () {
        return resizedBitmap;
    }
    
    public boolean isWeatherMap () {
        return weatherMap;
    }
    
    public int getWeatherMapType () {
        return weatherMapType;
    }
    
    /**
     * Only stores the values; they take effect when addTiles next runs, which startOSM forces by
     * restarting an active map.
     */
    public void setWeatherMap (boolean weatherMap, int weatherMapType) {
        this.weatherMap = weatherMap;
        this.weatherMapType = weatherMapType;
    }
    
    public boolean isRotable () {
        return isRotable;
    }
    
    public void setRotable(boolean isRotable) {
        this.isRotable=isRotable;
    }
    
    /**
     * Contrast mode takes the map offline and remembers whether it had been online, so leaving
     * contrast mode restores only a connection that existed. Example: connected, enter contrast,
     * leave contrast gives connected again; disconnected, enter, leave stays disconnected.
     */
    public void changeContrastStatus() {
        contrast = !contrast;
        if (contrast) {
            // Recorded before disconnectMap clears mapConnected, otherwise the saved state would
            // always read false.
            wasConnectedBeforeContrast = mapConnected;
            if (mapConnected) {
                disconnectMap();
            }
            
        } else {
            if (wasConnectedBeforeContrast) {
                connectMap();
            }
        }     
    }
    
    public boolean isContrast() {
        return contrast;
    }
    /**
     * Adds layers in a fixed order, which is also the drawing order: the chart bitmap overlay,
     * then optional sea marks, then one weather layer and pressure contours. Each layer gets its
     * own tile provider, and the base map source is set separately in activateMap.
     */
    @SuppressWarnings("deprecation")
    private void  addTiles ( Boolean _openSeaMaps ) {
        // View's Overlays
        mMapBitmapsOverlayOSM = new MapOverlayOSM(TFT, parentContext, mapViewWidth, mapViewHeight); 
        ((MapView)mMapView).getOverlays().add(mMapBitmapsOverlayOSM);
        
        // True only when the saved map type is MAP_OSM_SEA; the sea marks are drawn over whatever
        // base source activateMap chose.
        if (_openSeaMaps) {
            // OpenSeaMap
            String[] url = com.meldavia.util.HostOverride.urls("http://tiles.openseamap.org/seamark/");
            // Zoom range 0 to 30 lets the layer request tiles at any zoom the view allows.
            OnlineTileSourceBase    tsBase = new XYTileSource("seamarks", null, 0, 30, 100, ".png", url);
            MapTileProviderBase     provider =  new MapTileProviderBasic(parentContext, tsBase);
            TilesOverlay            mTO = new TilesOverlay(provider, parentContext);
            // A loading background of 0 is transparent, so the base map stays visible while these
            // overlay tiles load.
            mTO.setLoadingBackgroundColor(0);
            ((MapView)mMapView).getOverlays().add(mTO);
        }
        
        // Weather Maps
        if (isWeatherMap()) { 
            // Before each weather layer is added, deleteForecast removes the stored forecast with
            // the same name when it is over three hours old and the network is up, so fresh tiles
            // are fetched; an unknown type adds no layer but the contours below still follow.
            switch (getWeatherMapType()) {
                case Constants.WEATHER_MAP_PRECIPITATION:
                    // Precipitation
                    deleteForecast(Constants.FORECAST_DIR, "precipitation");
                    String[] urlWeatherPrecipitation = com.meldavia.util.HostOverride.urls("http://tile.openweathermap.org/map/precipitation/");
                    OnlineTileSourceBase    tsBaseWeatherPrecipitation = new XYTileSource("precipitation", null, 0, 30, 100, ".png", urlWeatherPrecipitation);
                    MapTileProviderBase     providerWeatherPrecipitation =  new MapTileProviderBasic(parentContext, tsBaseWeatherPrecipitation);
                    TilesOverlay            mTOWeatherPrecipitation = new TilesOverlay(providerWeatherPrecipitation, parentContext);
                    mTOWeatherPrecipitation.setLoadingBackgroundColor(0);
                    ((MapView)mMapView).getOverlays().add(mTOWeatherPrecipitation);
                    break;
                    
                case Constants.WEATHER_MAP_PRESSURE:
                    // Pressure
                    deleteForecast(Constants.FORECAST_DIR, "pressure");
                    String[] urlWeatherPressure = com.meldavia.util.HostOverride.urls("http://tile.openweathermap.org/map/pressure/");
                    OnlineTileSourceBase    tsBaseWeatherPressure = new XYTileSource("pressure", null, 0, 30, 100, ".png", urlWeatherPressure);
                    MapTileProviderBase     providerWeatherPressure =  new MapTileProviderBasic(parentContext, tsBaseWeatherPressure);
                    TilesOverlay            mTOWeatherPressure = new TilesOverlay(providerWeatherPressure, parentContext);
                    mTOWeatherPressure.setLoadingBackgroundColor(0);
                    ((MapView)mMapView).getOverlays().add(mTOWeatherPressure);
                    break;
                    
                case Constants.WEATHER_MAP_WIND:
                  // Wind
                    deleteForecast(Constants.FORECAST_DIR, "wind");
                    String[] urlWeatherWind = com.meldavia.util.HostOverride.urls("http://tile.openweathermap.org/map/wind/");
                    OnlineTileSourceBase    tsBaseWeatherWind = new XYTileSource("wind", null, 0, 30, 100, ".png", urlWeatherWind);
                    MapTileProviderBase     providerWeatherWind =  new MapTileProviderBasic(parentContext, tsBaseWeatherWind);
                    TilesOverlay            mTOWeatherWind = new TilesOverlay(providerWeatherWind, parentContext);
                    mTOWeatherWind.setLoadingBackgroundColor(0);
                    ((MapView)mMapView).getOverlays().add(mTOWeatherWind);
                    break;                   
            }
            
            // Pressure contours
            deleteForecast(Constants.FORECAST_DIR, "pressure_cntr");
            // Pressure contours go on top of every weather type because they are added after the
            // switch.
            String[] urlWeather = com.meldavia.util.HostOverride.urls("http://tile.openweathermap.org/map/pressure_cntr/");
            OnlineTileSourceBase    tsBaseWeather = new XYTileSource("pressure_cntr", null, 0, 30, 100, ".png", urlWeather);
            MapTileProviderBase     providerWeather =  new MapTileProviderBasic(parentContext, tsBaseWeather);
            TilesOverlay            mTOWeather = new TilesOverlay(providerWeather, parentContext);
            mTOWeather.setLoadingBackgroundColor(0);            
            ((MapView)mMapView).getOverlays().add(mTOWeather);
        }
    }
    
  // Clase para borrar la contenido de la cache de tiles si estos sobrepasan el tamaño de la misma
    class TileCleanerThread extends Thread {
        /**
         * Deletes cache content through TileCleaner off the UI thread, using the cache limit read
         * when run executes.
         */
        public TileCleanerThread() {
        }
        
        public void run() {
            TileCleaner mTC = new TileCleaner (tilesCacheSizeMB);
            mTC.cutCurrentCache();
        }
    }
    
    /**
     * The log reads the value back from the view, which shows the limit the view actually
     * accepted.
     */
    public void setMaxZoomLevel ( int _level) {
        
        ((MapView)mMapView).setMaxZoomLevel(_level);
        Log.d("TFT","MapViewController. MaxZoomLevel: "+((MapView)mMapView).getMaxZoomLevel());
    }    
    
    /**
     * Lets the view download missing tiles; mapConnected tracks this so contrast mode can restore
     * it.
     */
    public void connectMap() { 
        ((MapView)mMapView).setUseDataConnection(true);
        mapConnected = true; 
        Log.d("TFT", "MapViewController. connectMap");
    }
    
    public void disconnectMap() {
        ((MapView)mMapView).setUseDataConnection(false);
        mapConnected = false;
        Log.d("TFT", "MapViewController. disconnectMap");
    }

    /**
     * Builds a new MapView each call, chooses its tile source, attaches layers, overlays and touch
     * handling, adds it to the layout and then centres it on the given location. For any type
     * other than MAP_OSM the switch does nothing and the zoom and centre are applied to the view
     * left by an earlier call.
     */
    public void activateMap (Location _mLoc) {
        
        switch (currentMapViewType) {
        case Constants.MAP_OSM:
            // Set before the overlay methods below, which skip their work while the map is
            // invisible.
            visible = true;
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
            }

            // Creamos el view de de las OSM y le seteamos los parametros que vayamos necesitando
            mMapView = new MapView (parentContext, 10);
            // Zoom is applied again after the switch; this first call gives the new view its scale
            // before the tile source and layers are attached.
            mMapView.getController().setZoom(getInitialZoomLevel());
           
            // Cycling and default sources close any open saved map and go online; the saved-map
            // case works offline from the downloaded map.
            switch (TFT.mSharedPreferenceManager.osmMapType) {
                case Constants.MAP_OSM_CYCLING:
                     TFT.myDownloadMapManager.closeMap();
                     connectMap();
                     ((MapView)mMapView).setTileSource(new XYTileSource("CycleMap", ResourceProxy.string.cyclemap, 0, 18, 256, ".png",com.meldavia.util.HostOverride.urls(
                     "http://a.tile.opencyclemap.org/cycle/",
                     "http://b.tile.opencyclemap.org/cycle/",
                     "http://c.tile.opencyclemap.org/cycle/")));
                    break;
                    
                case Constants.MAP_SAVED_MAP:
                    TFT.myDownloadMapManager.disconnectMap();
                    // Only opens the map named in preferences when none is already open, so a map
                    // chosen earlier in the session is kept.
                    if (TFT.myDownloadMapManager.getCurrentMap() == null) {
                        TFT.myDownloadMapManager.openMap(Constants.DOWNLOAD_MAPS_DIR+"/"+TFT.mSharedPreferenceManager.downloadedMapName);
                    }
                    SavedMapsUtils.MapInfo mi = TFT.myDownloadMapManager.getCurrentMap(); 
                    // If no saved map could be opened, the preference is rewritten to MAP_OSM so
                    // later activations skip this branch and use the default online source.
                    if (mi != null) {
                        String[] url = {com.meldavia.util.HostOverride.url(mi.getMapSourceURL())};
                        ((MapView)mMapView).setTileSource(new XYTileSource("DownloadedMaps/"+mi.getMapName(), ResourceProxy.string.cyclemap,0,18,256,".png", url));
                    } else {
                        TFT.mSharedPreferenceManager.osmMapType=Constants.MAP_OSM;
                        TFT.myDownloadMapManager.closeMap();
                        connectMap();
                        ((MapView)mMapView).setTileSource(com.meldavia.util.HostOverride.mapnik());
                        
                    }
                    
                    break;
                    
                default:
                     TFT.myDownloadMapManager.closeMap();
                     connectMap();
                     ((MapView)mMapView).setTileSource(com.meldavia.util.HostOverride.mapnik());
                     break;

            } 

            ((MapView)mMapView).setMultiTouchControls(true);
            ((MapView)mMapView).setOnTouchListener(mapTouchListener);
            // Overlays added after this call are drawn above the tile layers because they come
            // later in the overlay list.
            addTiles(TFT.mSharedPreferenceManager.osmMapType == Constants.MAP_OSM_SEA);
            MapView.LayoutParams mapParams = new MapView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, null, 0, 0, 0);
            // FILL_PARENT in both directions makes the map fill contentLayout.
            contentLayout.addView((MapView)mMapView, mapParams);
            // The layout gets the same listener as the map, so touches reaching either one run the
            // long-press and rotation logic.
            contentLayout.setOnTouchListener(mapTouchListener);
            addWptOvelayItem(TFT.getWptList());
            addTTLOvelayItem(TFT.myView.getMyStartLine());
            addLegOvelayItem(TFT.getLegList());
            addTrackStartOvelayItem();
            
            // The cache is trimmed on each activation, in the background so building the view is
            // not delayed.
            new TileCleanerThread().start();
            break;
            
        }

        mMapView.getController().setZoom(getInitialZoomLevel());
        // The Location must not be null; the map is centred there after the zoom is set.
        GeoPoint gPt = new GeoPoint (_mLoc.getLatitude(), _mLoc.getLongitude());
        mMapView.getController().setCenter(gPt);
        
        // Repaint del mapa
        invalidate();
    }

    
    /**
     * Hides and detaches the view, then saves its zoom for the next activateMap; the view object
     * itself is kept, so getters that use it still work afterwards.
     */
    public void desactivateMap () {
        
        switch (currentMapViewType) {
        case Constants.MAP_OSM:
                visible = false;            
                contentLayout.setVisibility(View.GONE);
                contentLayout.removeView((MapView)mMapView);
                TFT.myDownloadMapManager.disconnectMap();
            break;
        }
        
        
        if (mMapView != null) {
            // Passing the view's own zoom through setZoomLevel copies it into zoomLevel, which
            // getInitialZoomLevel returns at the next activation.
            setZoomLevel(mMapView.getZoomLevel());
         }
        
    }
    
    /**
     * Centres on the new position and clears the moved-by-user flag, so the map follows the
     * position again after a drag.
     */
    public void animateTo (Location _mLoc, float _degrees, float _speed) {
        GeoPoint gPt = new GeoPoint (_mLoc.getLatitude(), _mLoc.getLongitude());
        mMapView.getController().setCenter(gPt);
        TFT.setMapMoved(false);
        
        // A manual rotation is only kept until the next position update, which switches back to
        // heading-driven rotation.
        if (TFT.mRotationManager.getRotationStatus() == RotationManager.ROTATION_STATUS_ROTATE_BY_USER) {
            TFT.mRotationManager.setCurSessionPref(RotationManager.ROTATION_STATUS_ROTATE);
        } 
        
        // The negative heading turns the map so the direction of travel points up; example, a
        // heading of 90 gives an orientation of -90. Any other status keeps north up.
        if (TFT.mRotationManager.getRotationStatus() == RotationManager.ROTATION_STATUS_ROTATE) {
            ((MapView)mMapView).setMapOrientation(-_degrees); 
            
        } else {
            ((MapView)mMapView).setMapOrientation(0);         
        }
    }
    
    /**
     * Applies an absolute orientation in degrees; orientateNorth calls it from the main thread for
     * each step.
     */
    public void orientateDeg (int mDeg ) {
        ((MapView)mMapView).setMapOrientation(mDeg);
    }
    
    /**
     * Animates the orientation back to north one degree at a time: a Timer thread computes each
     * step every 5 ms and posts it to a main-looper Handler, because only that thread may change
     * the view.
     */
    public void orientateNorth() {
        final int deg = (int) ((MapView)mMapView).getMapOrientation();
        // Positive angles step down and zero or negative angles step up. Example: an orientation
        // of 30 sends 30, 29, 28 and onward.
        final int direction = (deg > 0) ? -1 : 1;
        
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when the
             * Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message msg) {
            
                int incDeg = msg.getData().getInt("degrees");
                orientateDeg(incDeg);
            }
        };    

        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            // Each timer tick reads and then advances this copy, so the shared starting value
            // stays unchanged.
            int mDeg = deg;
            @Override
            public void run() {
                // The timer is cancelled once FuncionesNauticas.AjustaRumbo returns 0 for the
                // current angle; that tick's angle is still sent, so the last step applied is that
                // angle.
                if (FuncionesNauticas.AjustaRumbo(mDeg) == 0) { 
                    t.cancel();
                }
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("degrees", mDeg);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                mDeg = mDeg + direction;
            }
        }, 0, 5);
        
    }
    
    /**
     * Casts the map to a View, so it requires activateMap to have created it.
     */
    public void invalidate () {

        ((View) mMapView).invalidate();

    }
    
    /**
     * Replaces the waypoint overlay: the old one is removed first so repeated calls do not stack
     * copies, then the manager builds a new one with the current waypoint index and turn type.
     */
    public void addWptOvelayItem ( List<Waypoint> mWptList ) {
        
        if (isVisible()) {
            switch (currentMapViewType) {
            case Constants.MAP_OSM:                   
                    // Eliminamos los overlays existentes antes de crear uno nuevo
                if (mItemizedOverlayManager.getmOSMWptItemizedOverlay() != null  ) {
                    ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMWptItemizedOverlay());
                }
                
                int sec = TFT.getCurrentWpt();
                int turnType = TFT.getCurrentWptTurn();
                // Creamos el nuevo Overlay/Lista de marcadores y los añadimos al mapView
                mItemizedOverlayManager.addOvelayItem(mWptList, TFT.getPreferenceDegreeType(), sec, turnType);
                ((MapView)mMapView).getOverlays().add(mItemizedOverlayManager.getmOSMWptItemizedOverlay());
                break;                
            } 
        }

    }
 
    /**
     * A null start line or a hidden map leaves the current start-line overlay in place.
     */
    public void addTTLOvelayItem ( StartLine mStartLine ) {
        
        if (mStartLine != null && isVisible()) {
            switch (currentMapViewType) {
            case Constants.MAP_OSM:
                // Eliminamos los overlays existentes antes de crear uno nuevo
                if (mItemizedOverlayManager.getmOSMTTLItemizedOverlay() != null  ) {
                    ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMTTLItemizedOverlay());
                }
                // Creamos el nuevo Overlay/Lista de marcadores y los añadimos al mapView
                mItemizedOverlayManager.addOvelayItem(mStartLine, TFT.getPreferenceDegreeType());
                ((MapView)mMapView).getOverlays().add(mItemizedOverlayManager.getmOSMTTLItemizedOverlay());

                break;                
            } 

        }
    } 
    
    /**
     * Removes the start-line overlay from the view only; the manager keeps its reference, so
     * addTTLOvelayItem can replace it later.
     */
    public void removeTTLItemizedOverlay () {

        if ( mItemizedOverlayManager.getmOSMTTLItemizedOverlay() != null) {
            ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMTTLItemizedOverlay());
       }
    }
    
    
    /**
     * Unlike the waypoint and start-line methods, the manager rebuilds the leg overlay before the
     * old one is removed; the getter is called again afterwards, so the new overlay is the one
     * added. A null list leaves the manager's overlay unchanged and re-adds it.
     */
    public void addLegOvelayItem ( List<Leg> mLegList ) {
        
        if (isVisible()) {
            switch (currentMapViewType) {
            case Constants.MAP_OSM:
                if (mLegList != null) {
                    mItemizedOverlayManager.addOvelayItemLeg(mLegList, TFT.getPreferenceDegreeType());
                }
                    // Eliminamos los overlays existentes antes de crear uno nuevo
                if (mItemizedOverlayManager.getmOSMLegItemizedOverlay() != null  ) {
                    ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMLegItemizedOverlay());
                }
                    // Creamos el nuevo Overlay/Lista de marcadores y los añadimos al mapView
                ((MapView)mMapView).getOverlays().add(mItemizedOverlayManager.getmOSMLegItemizedOverlay());
                break;
                
     
            } 
        }
    }
    
    public void removeLegItemizedOverlay () {
        // Works whether or not the map is visible; the following addLegOvelayItem call does
        // nothing while it is hidden.
        if (mItemizedOverlayManager.getmOSMLegItemizedOverlay() != null) {
            ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMLegItemizedOverlay());
        }
        addLegOvelayItem (null);
    }
    
    
    /**
     * Builds the track-start overlay from the loaded tracks manager each time, after removing the
     * previous one so only one is on the map.
     */
    public void addTrackStartOvelayItem () {
        if (isVisible()) {
            switch (currentMapViewType) {
            case Constants.MAP_OSM:
                    // Eliminamos los overlays existentes antes de crear uno nuevo
                if (mItemizedOverlayManager.getmOSMTrackStartItemizedOverlay() != null  ) {
                    ((MapView)mMapView).getOverlays().remove(mItemizedOverlayManager.getmOSMTrackStartItemizedOverlay());
                }

                    // Creamos el nuevo Overlay/Lista de marcadores y los añadimos al mapView
                mItemizedOverlayManager.addOvelayItem(TFT.getmLoadedTracksMgr(), TFT.getPreferenceDegreeType());
                ((MapView)mMapView).getOverlays().add(mItemizedOverlayManager.getmOSMTrackStartItemizedOverlay());

                break;                
            } 

        }
    }   
    
  /**
   * @return the googleV1MV
   */
  public com.google.android.maps.MapView getGoogleV1MV() {
      return googleV1MV;
  }
  /**
   * @param googleV1MV the googleV1MV to set
   */
  public void setGoogleV1MV(com.google.android.maps.MapView googleV1MV) {
      this.googleV1MV = googleV1MV;
  }
    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }
    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the currentMapViewType
     */
    public int getCurrentMapViewType() {
        return currentMapViewType;
    }
    /**
     * @param currentMapViewType the currentMapViewType to set
     */
    public void setCurrentMapViewType(int currentMapViewType) {
        this.currentMapViewType = currentMapViewType;
    }
    
    /**
     * Returns null when no view has been built; otherwise the view's current visible bounds in
     * microdegrees.
     */
    public BoundingBoxE6 getMapBounds () {
        BoundingBoxE6 BB=null;
        if (((MapView)mMapView) != null) {
            BB = ((MapView)mMapView).getBoundingBox();
            Log.d("TFT", "MapViewController. getMapBounds: "+BB.getLatNorthE6());
        } else Log.d("TFT", "MapViewController. getMapBounds: Null object");
        return BB;
    }
    
    /**
     * Returns the stored zoom, not the live one, so it is valid before any view exists.
     */
    public int getInitialZoomLevel() {
        return zoomLevel;
    }
    
    public int getZoomLevel() {
        return mMapView.getZoomLevel();
    }
    
    /**
     * Reads the zoom back after setting it so the stored value is the one the view accepted; the
     * bounds call only logs the new northern edge.
     */
    public void setZoomLevel(int _zoomLevel) {
        mMapView.getController().setZoom(_zoomLevel);
        zoomLevel = mMapView.getZoomLevel();  
        Log.d("TFT", "MapViewController. setZoomLevel: "+zoomLevel);
        getMapBounds(); 
    }
    
    public int getTilesCacheSize () {
        return tilesCacheSizeMB; 
    }

    public void setTilesCacheSize (int tilesCacheSizeMB) {
        this.tilesCacheSizeMB = tilesCacheSizeMB;
    }

    /**
     * Maps a screen point into the map's unrotated frame: it moves the origin to the centre with y
     * pointing up, rotates by anglerot degrees, then moves back. Example: width 100, height 200,
     * point (60, 100), angle 90 gives xt 10, yt 0, then xtT 0 and ytT -10, so the result is (50,
     * 110).
     */
    public int[] rotateCoords( float x, float y, float anglerot, int width, int height ){
        int[] retVal = new int[2];
        // width/2 and height/2 are integer divisions, so odd sizes lose half a pixel.
        double xt = x - width/2;
        double yt = height/2 - y; 

        double xtT = (Math.cos(anglerot * Math.PI / 180) * xt + Math.sin(anglerot * Math.PI / 180) * yt);
        double ytT = (Math.cos(anglerot * Math.PI / 180) * yt - Math.sin(anglerot * Math.PI / 180) * xt);
       
        // The int casts truncate toward zero, so the result can be one pixel off the rounded
        // value.
        retVal[0] =  (int)(width/2 + xtT);
        retVal[1] =  (int)(height/2 - ytT);

        return retVal;
    }
    
    /**
     * Projects the two ends of the top screen row to coordinates, measures the distance between
     * them with Location.distanceTo and divides by the screen width in pixels. Example: 1080
     * pixels spanning 540 m gives 0.5 m per pixel.
     */
    public double mapMtsPerPxlWidth () {
        int ancho = TFT.myView.getAnchoPantallaPixels();
        
        IGeoPoint pt1 = mMapView.getProjection().fromPixels(1, 1);
        IGeoPoint pt2 = mMapView.getProjection().fromPixels(ancho, 1);

        Location l1 = new Location("dummyLocation");
        l1.setLatitude(pt1.getLatitudeE6()/1E6);
        l1.setLongitude(pt1.getLongitudeE6()/1E6);
        
        Location l2 = new Location("dummyLocation");
        l2.setLatitude(pt2.getLatitudeE6()/1E6);
        l2.setLongitude(pt2.getLongitudeE6()/1E6);
        
        // The distance is truncated to whole metres before dividing, so at very close zooms the
        // result is coarse.
        int mapWidthMtrs = (int) l1.distanceTo(l2);

        
       // With a width of 0 the double division gives infinity or NaN instead of throwing.
       return ((double) mapWidthMtrs/ancho) ; 
    }
    
    /**
     * Same measurement as mapMtsPerPxlWidth, down the left screen column instead of across the top
     * row.
     */
    public double mapMtsPerPxlHeight () {
        int alto = TFT.myView.getAltoPantallaPixels();
       
        IGeoPoint pt1 = mMapView.getProjection().fromPixels(1, 1);
        IGeoPoint pt2 = mMapView.getProjection().fromPixels(1, alto);
        
        Location l1 = new Location("dummyLocation");
        l1.setLatitude(pt1.getLatitudeE6()/1E6);
        l1.setLongitude(pt1.getLongitudeE6()/1E6);
        
        Location l2 = new Location("dummyLocation");
        l2.setLatitude(pt2.getLatitudeE6()/1E6);
        l2.setLongitude(pt2.getLongitudeE6()/1E6);

         int mapHeightMts = (int) l1.distanceTo(l2);
       
        
       return ((double) mapHeightMts/alto) ; 
    }
    
    /**
     * Converts a screen pixel to a Location carrying only latitude and longitude, with no rotation
     * correction.
     */
    public Location getMapViewLocationFromPixels (int _x, int _y) {
        IGeoPoint pt1 = mMapView.getProjection().fromPixels(_x, _y);

        Location l1 = new Location("dummyLocation");
        l1.setLatitude(pt1.getLatitudeE6()/1E6);
        l1.setLongitude(pt1.getLongitudeE6()/1E6);

        return l1;

    }
    
    
    /**
     * Stores the weather choice and switches to OSM; an active map is torn down and rebuilt
     * through the activity so addTiles picks up the new layers.
     */
    public void startOSM ( boolean _weather, int _mapType) {
        
        setWeatherMap (_weather,_mapType);
        
        if (TFT.isMapOn()) {
            TFT.desactivateMap();
            // The type is set between deactivation and activation so the rebuild takes the OSM
            // branch.
            setCurrentMapViewType(Constants.MAP_OSM);
            TFT.activateMap(true);
        }
        
        setCurrentMapViewType(Constants.MAP_OSM);
    }
    
    /**
     * Loads a raster chart and returns 0 on success or the chart's nonzero status; on failure the
     * map falls back to OSM without weather layers. The bitmap is only prepared now when the map
     * is on; otherwise a later updateCustomMap must do it.
     */
    public int startCustomMap(String _fileName) {
        int results=0;
        
        // Reads the image size so NauticalChart knows the chart's pixel dimensions.
        int limits[] = BitmapHandler.getBitmapSize(_fileName);
        
        Log.d("TFT","MapViewController. startCustomMap "+_fileName+", W:"+limits[0] +" H:"+limits[1]);
        // Drops the first character and the extension and appends .map; example,
        // "/sdcard/chart.png" becomes "sdcard/chart.map". A name with no dot makes substring
        // throw.
        String calMapName = _fileName.substring(1,_fileName.lastIndexOf(".")).concat(".map");
        mChart = new NauticalChart(_fileName, calMapName, limits[0], limits[1]);
        if ( mChart!=null && mChart.getStatus()==0) {
            if (TFT.isMapOn()) {
                updateCustomMap();
            }
        } else {
            setCurrentMapViewType(Constants.MAP_OSM);
            weatherMap=false;
            results = mChart.getStatus();
        }
        return results;
        
    }
    
    /**
     * Creates a calibration for the file and activates it; it is attached to the chart only when
     * the loaded chart has the same file name.
     */
    public void calibrateCustomMap (String _fileName) {
        mCalibration = new Calibration (_fileName);
        // The chart on the map shares the calibration, so a long press on it records a point
        mCalibration.setActive(true);
        if (mChart != null && mChart.getMapFileName().equals(_fileName)) mChart.setCalibration(mCalibration);
    }
    
    /**
     * Dropping the chart makes the touch listener open the plain long-press dialog instead of the
     * calibration dialog.
     */
    public void disableCustomMap () {
        if (mChart != null) {
            mChart = null;
        }
    }    
    
    /**
     * Scales the chart to the map's scale. If the whole scaled chart fits on screen it is decoded
     * whole at that size; otherwise only the part around the view is cut out and scaled, which
     * keeps the bitmap near screen size at close zoom.
     */
    public void updateCustomMap () {
        
        if (mChart != null) {
            
            int alto = TFT.myView.getAltoPantallaPixels();
            int ancho = TFT.myView.getAnchoPantallaPixels();
            
            // Chart metres per pixel over map metres per pixel gives screen pixels per chart
            // pixel. Example: chart 2 m per pixel and map 4 m per pixel give 0.5, so a 4000 by
            // 3000 chart becomes 2000 by 1500.
            chartScaledWidth = Math.abs(mChart.mtsPerPxlWidth()/mapMtsPerPxlWidth());
            chartScaledHeight = Math.abs(mChart.mtsPerPxlHeight()/mapMtsPerPxlHeight());

            int chartNewWidth = (int) (mChart.getChartWidthPxl()*chartScaledWidth);
            int chartNewHeight = (int) (mChart.getChartHeightPxl()*chartScaledHeight);
            
            Log.d("TFT","MapVierController. updateCustomMap \n" +
             "alto:" + alto + "\n" +
             "ancho:" + ancho + "\n" +
             "mChart.mtsPerPxlWidth():" + mChart.mtsPerPxlWidth() + "\n" +
             "mChart.mtsPerPxlHeight():" + mChart.mtsPerPxlHeight() + "\n" +
             "mapMtsPerPxlWidth():" + mapMtsPerPxlWidth() + "\n" +
             "mapMtsPerPxlHeight():" + mapMtsPerPxlHeight() + "\n" +
             "chartScaledWidth:" + chartScaledWidth + "\n" +
             "chartScaledHeight" + chartScaledHeight + "\n" +
             "chartNewWidth:" + chartNewWidth + "\n" +
             "chartNewHeight" + chartNewHeight);
            
            
            // Both scaled sides must be smaller than the screen for the whole chart to be used;
            // otherwise the crop path runs.
            if ( chartNewWidth < ancho && chartNewHeight < alto ) { 
               
                resizedBitmap= BitmapHandler.decodeSampledBitmapFromResource (mChart.getMapFileName(), chartNewWidth, chartNewHeight);
                // The whole chart is drawn from its own anchor location.
                mChart.setBitmapAnchorLocation(mChart.getChartAnchorLoc());
                
            } else {
                // Pixels from minus a quarter to one and a quarter of the screen size cover the
                // screen plus a quarter margin on every side, a region 1.5 times the screen in
                // each direction. Example: 1000 by 800 runs from (-250, -200) to (1250, 1000).
                IGeoPoint geoPt1 = mMapView.getProjection().fromPixels(-ancho/4, -alto/4);
                IGeoPoint geoPt3 = mMapView.getProjection().fromPixels((int) (ancho * 1.25), (int) (alto * 1.25));
                
                Location l1 = new Location("dummyLocation");
                l1.setLatitude(geoPt1.getLatitudeE6()/1E6);
                l1.setLongitude(geoPt1.getLongitudeE6()/1E6);

                Location l3 = new Location("dummyLocation");
                l3.setLatitude(geoPt3.getLatitudeE6()/1E6);
                l3.setLongitude(geoPt3.getLongitudeE6()/1E6);
                
                // Converts the two corner locations into chart pixel coordinates, which give the
                // crop rectangle.
                int [] p1 = mChart.getPointFromLocation(l1);
                int [] p3 = mChart.getPointFromLocation(l3);
                
                // The lower-right corner is clamped to the chart size before the crop width and
                // height are taken.
                if (p3[0]>mChart.getChartWidthPxl()) p3[0]=mChart.getChartWidthPxl();
                if (p3[1]>mChart.getChartHeightPxl()) p3[1]=mChart.getChartHeightPxl();
                
                int reqWidth = p3[0]-p1[0];
                int reqHeight = p3[1]-p1[1];
                
                // The crop is scaled by the same ratio as the whole chart so it matches the map's
                // metres per pixel.
                chartNewWidth = (int) (reqWidth*chartScaledWidth);
                chartNewHeight = (int) (reqHeight*chartScaledHeight);
                
                // The bitmap's anchor becomes the location of the crop's top-left corner, so the
                // overlay places the crop where that corner lies.
                mChart.setBitmapAnchorLocation(mChart.getLocationFromPoint(p1[0], p1[1]));
                
                resizedBitmap = BitmapHandler.decodeSampledBitmapFromResource (mChart.getMapFileName(), p1[0], p1[1], p3[0], p3[1], chartNewWidth, chartNewHeight);
                
                Log.d("TFT","MapVierController. updateCustomMap decodeSampledBitmapFromResource Sup Izda "+p1[0] + "," + p1[1] + "Inf. Dcha "+p3[0] + "," + p3[1]);
             // Si existe Calibración actualizamos los puntos respectivos
                if ( mChart.isCalibration() && mChart.getCalibration().isActive()) {
                    Log.d("TFT","MapVierController. updateCustomMap decodeSampledBitmapFromResource Sup Izda "+p1[0] + "," + p1[1] + "Inf. Dcha "+p3[0] + "," + p3[1]);
                    ChartPoint pt1 = new ChartPoint(p1[0], p1[1], new Location("dummyLocation"));
                    mChart.getCalibration().setCalCorner(pt1, 0);
                    ChartPoint pt3 = new ChartPoint(p3[0], p3[1], new Location("dummyLocation"));
                    mChart.getCalibration().setCalCorner(pt3, 2);
                }    
            }
            
            
           
        }
       
    }
    
    /* Methods used for Weather Forecast Download */
    public long lastForecast(String _dirName, String _fileName) {
    	// Returns the file's last-modified time in milliseconds, or 0 when it does not exist.
    	long updateDate = 0;
    	File mFile;
    	
    	try {          
            mFile = new File(_dirName,_fileName);           
    	} catch (Exception e) {
    		Log.d("TFT", "MapOverlayOSM. lastForecast. No existe Forecast "+_dirName + _fileName );
    		return updateDate;
    	}
    	
        if (!mFile.exists()) {
            Log.d("TFT", "MapOverlayOSM. lastForecast. No existe Forecast "+_dirName + _fileName ); 

        } else {
        	updateDate = mFile.lastModified();
        	Log.d("TFT", "MapOverlayOSM. lastForecast. Existe Forecast de "+updateDate+" " + _dirName + _fileName ); 
        }
    	
    	return updateDate;
    }
    
    /**
     * Deletes children before the directory itself, because File.delete does not remove a
     * directory that still has entries.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        
        fileOrDirectory.delete();
    }
    
    /**
     * Returns false only when a stale forecast was due for deletion but was missing or its
     * deletion threw; fresh forecasts and the offline case return true.
     */
    public boolean deleteForecast(String _dirName, String _fileName) {
    	    
    	// A missing forecast gives 0 here, so it always counts as older than three hours. Example:
    	// modified 2 hours ago keeps it, 4 hours ago deletes it.
    	long updateDate = lastForecast(Constants.FORECAST_DIR, _fileName);
         
    	if (Connectivity.isNetworkAvailable(TFT)) {	
    		Log.d("TFT", "MapViewController. Connectivity available");
    		
    		// Forecasts older than 3 hours are deleted
    		if (updateDate + 10800000L < System.currentTimeMillis()) {
    			Log.d("TFT", "MapViewController. Deleting old forecast "+_fileName);
    			File mFile;
    			try {
                	mFile = new File(_dirName,_fileName);
                } catch (Exception e) {
                	Log.d("TFT", "MapOverlayOSM. deleteForecast. No existe Forecast "+_dirName + _fileName ); 
                	return false;
                }
            	if (!mFile.exists()) {
            		Log.d("TFT", "MapOverlayOSM. No existe Forecast "+_dirName + _fileName ); 
           			return false;
           		}
            	try {
            		deleteRecursive (mFile);
            		Log.d("TFT", "MapOverlayOSM. Eliminando forecast "+_dirName + _fileName);

            	} catch (Exception e) {
            		Log.d("TFT", "MapOverlayOSM. Error delete Forecast "+_dirName + _fileName);
            		return false;
            	}
    		}
    	} else { // Sin conexión mostramos aviso
    		
    			
    			// addTiles calls this for a weather layer and for the contours, so skipping the
    			// contour name shows the warning once per activation.
    			if (!"pressure_cntr".equals(_fileName)) {
    				 
        			// The message adds the age of the kept forecast, formatted from updateDate.
        			Toast.makeText(parentContext, parentContext.getResources()
        	    			  .getString(R.string.st_no_connection_forecast) 
        	    			  +" "+StringFormaters.milisToDate(updateDate,2), Toast.LENGTH_LONG).show();
        		}

        		Log.d("TFT", "MapViewController. No connectivity so Forecast is keep");
    	}
    	
    	return true;	
    }
    
    /**
     * Swallows every event in screen-lock mode; otherwise it feeds the rotation detector and
     * tracks a press to tell a long press from a drag. It returns false so the MapView still pans
     * and zooms.
     */
    View.OnTouchListener mapTouchListener = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event) {
        	
        	// Modo pantalla bloqueada
        	if (TFT.myView.isScreenLocked()) {
        		// The lock button turns red while pressed and white on release, showing the touch
        		// was blocked.
        		if (event.getAction() == MotionEvent.ACTION_UP) {
        			TFT.mDisplayManager.setLockScreenBtColor(Color.WHITE);
        		} else {
        			TFT.mDisplayManager.setLockScreenBtColor(Color.RED);
        		}
        		return true;
        	}
        	
        	// Fed before the press handling so OnRotation sees every event, including the
        	// ACTION_DOWN that also captures curAngle.
        	mRotationDetector.onTouchEvent(event);
        	
        	//------- Dragg
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new press starts as a long-press candidate until movement or release says
                // otherwise.
                TFT.mGS.longClick_isClicked = true;
                TFT.mGS.map_isClicked = true;
                lastKnownX = event.getX();
                lastKnownY = event.getY();
                clickStart = System.currentTimeMillis();
                Log.d("TFT","Touch X: "+lastKnownX);
                
                // Starts the vibrate-after-period thread at press time; ACTION_UP stops it whether
                // or not a long press fired.
                mVAP = new VibrateAfterPeriod(parentContext, TFT);
                mVAP.start();
                // Saved so OnRotation can turn the map relative to its angle at the start of this
                // gesture.
                curAngle =  ((MapView)mMapView).getMapOrientation();
                
            }
            
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (TFT.mGS.longClick_isClicked) {
                    float curX = event.getX();
                    float curY = event.getY();
                    
                    // Movement is measured in percent of the view size. Example: on a
                    // 1000-pixel-wide view a 30-pixel move is 3 percent; passing
                    // MOVE_PERCENT_LONGCLICK on either axis cancels the long press and marks the
                    // map as moved.
                    if ( Math.abs(lastKnownX - curX)*100/v.getWidth() > Constants.MOVE_PERCENT_LONGCLICK || 
                            Math.abs(lastKnownY - curY)*100/v.getHeight()> Constants.MOVE_PERCENT_LONGCLICK ) {
                        TFT.mGS.longClick_isClicked = false;
                        TFT.setMapMoved(true);
                    }
                }
            }
            
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A long press needs both a hold longer than MILLIS_LONGCLICK and no cancelling
                // move.
                if (System.currentTimeMillis() - clickStart > Constants.MILLIS_LONGCLICK && TFT.mGS.longClick_isClicked) {
                    float curX = event.getX();
                    float curY = event.getY();
                    // Resets the press time so a repeated ACTION_UP does not count the same hold
                    // twice.
                    clickStart = System.currentTimeMillis();
                    
                    //Condition for potential Rotation.
                    if (TFT.mRotationManager.isRotableNow()) {
                        MapView mMV = (MapView) mMapView;
                        float angle = -mMV.getMapOrientation();
                        int[] nCoords = rotateCoords( curX, curY, angle, mapViewWidth, TFT.myView.getAltoPantallaPixels() );
                        curX = nCoords[0];
                        curY = nCoords[1];
                    }
                    // Projects the (possibly corrected) touch point to coordinates for the
                    // dialog's new waypoint.
                    IGeoPoint pt = mMapView.getProjection().fromPixels((int) curX, (int) curY);
                 
                    if (mChart != null) {
                    	if (mChart.isCalibration()) {
                    		int scrWidth = TFT.myView.getAnchoPantallaPixels();
                    		int scrHeight = TFT.myView.getAltoPantallaPixels();
                    	    // The calibration dialog gets the touch position as a percentage of
                    	    // the screen. Example: x 540 on a 1080-pixel-wide screen gives 50.
                    	    float relWidth = (float) 100 * curX / scrWidth;
                    	    float relHeight = (float) 100 * curY / scrHeight;
                    		TFT.myDialogManager.showDialogLongClickCalibration (new Waypoint(pt.getLatitude(), pt.getLongitude()), 
                    																	 relWidth, relHeight);
                    	} else {
                    		TFT.myDialogManager.showDialogLongClick (new Waypoint(pt.getLatitude(), pt.getLongitude()));
	                    }
                    } else TFT.myDialogManager.showDialogLongClick (new Waypoint(pt.getLatitude(), pt.getLongitude()));

                    Log.d("TFT","LongTouchPress X,Y: "+pt.getLatitude()+","+pt.getLongitude());
                }
                // Stops the vibration thread on every release; an exception from interrupt is only
                // logged.
                mVAP.isRunning = false;
                try {
                    mVAP.interrupt();
                } catch(Exception e) {
                    Log.d("TFT", "OnTouchListener "+e.getMessage());
                }
                // Both flags are cleared so the next event starts with no press in progress.
                TFT.mGS.longClick_isClicked = false;
                TFT.mGS.map_isClicked = false;
            }
            
            // Not consuming the event leaves panning and pinch zoom to the MapView.
            return false;
                
        }
    };
}
