/*
 * Manages the saved map shown in the map view: openMap loads a saved map's info, stores it in
 * preferences and switches the view to it, while connectMap and disconnectMap toggle between live
 * tiles and the saved ones. currentMap and mapConnected are the shared state; connectMap needs an
 * open map, and disconnectMap re-reads the zoom depth from the map's folder and rewrites its
 * summary. downloadMap starts a tile download of the visible area, and openAfterDownload opens the
 * result.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.widget.Toast;

import com.meldavia.downloadmap.DownloadMap;
import com.meldavia.downloadmap.SavedMapsUtils;
import com.meldavia.util.Log;

import org.osmdroid.util.BoundingBoxE6;

public class DownloadMapManager {
	
	//////////////////////////////////////////////////
	// Class Variables
	/////////////////////////////////////////////////
	TheFastTrackActivity TFT;
	/**
	 * Context passed on to DownloadMap.
	 */
	Context parentContext;
	SavedMapsUtils.MapInfo currentMap=null;
	/**
	 * Exposed through isMapConnected, which DisplayManager.refreshConnection uses to pick the
	 * connection icon.
	 */
	boolean mapConnected=false;
	
	/////////////////////////////////////////////////
	// Class Constructor
	/////////////////////////////////////////////////
	
	public DownloadMapManager (TheFastTrackActivity _TFT, Context _context) {
		super();
		TFT=_TFT;
		parentContext=_context;
		mapConnected=false;
	} 
	
	/////////////////////////////////////////////////
	// Functions
	/////////////////////////////////////////////////	
	
	/////////////////////////////////////////////////
	// OpenMap 
	public void openMap (String mapName){
		SavedMapsUtils.MapInfo mi = SavedMapsUtils.loadSavedMapInfo(TFT, mapName);
		if (mi!=null){
			// On success the preferences are rewritten and saved at once, so the saved map is the
			// stored map type.
			currentMap=mi;
			TFT.mSharedPreferenceManager.osmMapType=Constants.MAP_SAVED_MAP;
			TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
			TFT.mSharedPreferenceManager.downloadedMapName=mi.getMapName();
			TFT.mSharedPreferenceManager.saveValues();
			TFT.mMapViewController.setCurrentMapViewType(Constants.MAP_OSM);
			TFT.mMapViewController.disableCustomMap();
			// Disconnect runs after currentMap is set, so it recomputes that map's max zoom from
			// its folder; the clamp below then uses the new value, e.g. a maximum of 14 while the
			// view is at 16 sets the view to 14.
			disconnectMap();
			//Update max zoom. In case the max zoom it's lower than the current zoom set it to that.
			if (mi.getMaxZoom() < TFT.mMapViewController.getZoomLevel()) TFT.mMapViewController.setZoomLevel(mi.getMaxZoom());
			Log.d("TFT","DownloadMapManager. openMap. Map: "+mi.getMapName()+" zoom: "+mi.maxZoom+" url: "+  mi.getMapSourceURL());			
		} else {
            // Failure leaves currentMap, preferences and connection state unchanged.
            Toast.makeText(TFT, "Error loading map info", Toast.LENGTH_LONG).show();
            Log.d("TFT","DownloadMapManager. openMap Error "+ mapName);
		}
	}
	/////////////////////////////////////////////////
	// closeMap 
	public void closeMap () {
		// Only clears local state; the map view controller is not told.
		mapConnected=false;
		currentMap=null;
	}
	
	public SavedMapsUtils.MapInfo getCurrentMap () {
		return currentMap;
	}
	
	public void connectMap(){
		// Live tiles allow zoom 18, so both the view and the map info are raised to it; currentMap
		// must be non-null here.
		TFT.mMapViewController.setMaxZoomLevel(18);
		currentMap.setMaxZoom(18);
		TFT.mMapViewController.connectMap();
		mapConnected=true;
	}
	
	public void disconnectMap () {
		//Update max zoom
		if (currentMap!=null){
			// z comes from SavedMapsUtils.getMaxDir over the map's folder under DOWNLOAD_MAPS_DIR;
			// the summary is rewritten with it, keeping name, URL and source.
			int z = SavedMapsUtils.getMaxDir(Constants.DOWNLOAD_MAPS_DIR+"/"+currentMap.getMapName()+"/");
			SavedMapsUtils.saveSummary(new SavedMapsUtils.MapInfo(currentMap.getMapName(), z,  currentMap.getMapSourceURL(), currentMap.getMapSource()));
			TFT.mMapViewController.setMaxZoomLevel(z);
			currentMap.setMaxZoom(z);
		}
		// Runs even with no open map, so the view is put back to offline tiles either way.
		TFT.mMapViewController.disconnectMap();
		mapConnected=false;
	}
	
	public boolean isMapConnected () {
		return mapConnected;
	}
	
	public void switchMapConnected(){
		if (mapConnected) {
			disconnectMap();
		} else {
			connectMap();
		}
		// Refresh afterwards so the icon and spinner match the new state.
		TFT.mDisplayManager.refreshConnection();
	}
	
	
	public void downloadMap (String _mapName){
		
		DownloadMap mDownloadManager;	
		// The cycling type uses its own tile servers and passes the current type; any other type
		// falls back to the standard servers with MAP_OSM. Each lists three mirrors, both as full
		// templates with {z}/{x}/{y} and as base URLs.
		switch (TFT.mSharedPreferenceManager.osmMapType){
		case Constants.MAP_OSM_CYCLING:
			 mDownloadManager = new DownloadMap(TFT, parentContext, TFT.mSharedPreferenceManager.osmMapType,
							// menuTilesURLs,
							new String[] {"http://a.tile.opencyclemap.org/cycle/{z}/{x}/{y}.png", 
										  "http://b.tile.opencyclemap.org/cycle/{z}/{x}/{y}.png",
										  "http://c.tile.opencyclemap.org/cycle/{z}/{x}/{y}.png"},
							
							// menuTilesURLsShort,
							new String[] {"http://a.tile.opencyclemap.org/cycle/", 
							              "http://b.tile.opencyclemap.org/cycle/",
							              "http://c.tile.opencyclemap.org/cycle/"},
							16,
							".png.tile",
							_mapName);
				break;
			default:
				 mDownloadManager = new DownloadMap(TFT, parentContext, Constants.MAP_OSM,
							// menuTilesURLs,
							new String[] {"http://a.tile.openstreetmap.org/{z}/{x}/{y}.png", 
										  "http://b.tile.openstreetmap.org/{z}/{x}/{y}.png",
										  "http://c.tile.openstreetmap.org/{z}/{x}/{y}.png"},
							
							// menuTilesURLsShort,
							new String[] {"http://a.tile.openstreetmap.org/", 
							              "http://b.tile.openstreetmap.org/",
							              "http://c.tile.openstreetmap.org/"},
							16,
							".png.tile",
							_mapName);
				break;
		}
		BoundingBoxE6 BB = TFT.mMapViewController.getMapBounds();
		// E6 bounds are microdegrees, divided by 1E6 into degrees in west, south, east, north
		// order; e.g. -3703790 becomes -3.70379.
		double coords[] = {((double)BB.getLonWestE6())/1E6, ((double)BB.getLatSouthE6())/1E6, ((double)BB.getLonEastE6())/1E6, ((double)BB.getLatNorthE6())/1E6};
		mDownloadManager.download (coords);
	
	}
	
	/////////////////////////////////////////////////
	public void openAfterDownload (String _mapName) {
		openMap(_mapName);
		// openMap has set the preferences; the view is then started on OSM and the custom map
		// disabled again.
		TFT.mMapViewController.startOSM(false, -1);
		TFT.mMapViewController.disableCustomMap();
	}
}
