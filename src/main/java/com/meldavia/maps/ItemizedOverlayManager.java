/*
 * Builds osmdroid marker layers for waypoints, start-line buoys, leg ends and loaded-track starts.
 * Each add method builds fresh item lists, sets a drawable marker on every item, and wraps the
 * lists in a new MyOSMItemizedOverlay. That overlay replaces the layer of its kind held in a
 * field. The getters return whatever layer was built last, or null if its add method has not yet
 * run. Popup text gives latitude and longitude in the format chosen by the caller.
 */
package com.meldavia.maps;

import android.content.Context;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.Leg;
import com.meldavia.thefasttrack.LoadedTracksManager;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.StartLine;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.TheFastTrackView;
import com.meldavia.thefasttrack.Waypoint;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedOverlayManager {

	/**
	 * Layer kinds passed to the MyOSMItemizedOverlay constructor.
	 */
	public static final int WPT = 0;
	public static final int LEG= 1;
	public static final int TTL = 2; //start line buoys 
	public static final int TrkStart = 3; //track start
	
	/**
	 * Each layer keeps two lists holding the same item objects, one typed as MyOSMOverlayItem and
	 * one as OverlayItem; the overlay constructor takes both.
	 */
	ArrayList<MyOSMOverlayItem> mOSMWptOverlayItemArray = null;
	ArrayList<OverlayItem> mWptOverlayItemArray = null;
	
	ArrayList<MyOSMOverlayItem> mOSMTTLOverlayItemArray = null;
	ArrayList<OverlayItem> mTTLOverlayItemArray = null;
	
	ArrayList<MyOSMOverlayItem> mOSMLegOverlayItemArray = null;
	ArrayList<OverlayItem> mLegOverlayItemArray = null;
	
	ArrayList<MyOSMOverlayItem> mOSMTrackStartOverlayItemArray = null;
	ArrayList<OverlayItem> mTrackStartOverlayItemArray = null;
	
	MyOSMItemizedOverlay mOSMWptItemizedOverlay = null; //wpt layer
	MyOSMItemizedOverlay mOSMTTLItemizedOverlay = null; //start line buoys 
	MyOSMItemizedOverlay mOSMLegItemizedOverlay = null; //leg layer
	MyOSMItemizedOverlay mOSMTrackStartItemizedOverlay = null; //track start
	
	/**
	 * Used to load marker drawables and strings.
	 */
	Context parentContext; //parent application context
	/**
	 * Also read for the map zoom level and for the view that formats leg details.
	 */
	TheFastTrackActivity TFT; //passed to the MyOSMItemizedOverlay constructor
	
	public ItemizedOverlayManager(Context _context, TheFastTrackActivity _TFT){
		parentContext = _context;
		TFT = _TFT;
	}
	public MyOSMItemizedOverlay getmOSMWptItemizedOverlay() {
		return mOSMWptItemizedOverlay;
	}
	public MyOSMItemizedOverlay getmOSMTTLItemizedOverlay() {
		return mOSMTTLItemizedOverlay;
	}
	public MyOSMItemizedOverlay getmOSMLegItemizedOverlay() {
		return mOSMLegItemizedOverlay;
	}
	public MyOSMItemizedOverlay getmOSMTrackStartItemizedOverlay() {
		return mOSMTrackStartItemizedOverlay;
	}

	private MyOSMOverlayItem createWptOverlayItem(Waypoint mWpt, int _fmt){
		MyOSMOverlayItem mOSMOverlayItem = new MyOSMOverlayItem(
				mWpt.getName(),
				"lat: "+formatCoordinates((float)mWpt.getLatitude(), _fmt)+"\n"+
				"Lon: "+formatCoordinates((float)mWpt.getLongitude(), _fmt), 
				new GeoPoint(mWpt.getLatitude(), mWpt.getLongitude()),
				mWpt);
		return mOSMOverlayItem;
	}
	private MyOSMOverlayItem createTTLOverlayItem(Waypoint mWpt, int _fmt){
		MyOSMOverlayItem mOSMOverlayItem = new MyOSMOverlayItem(
				"Start Line Buoy ",
				"lat: "+formatCoordinates((float)mWpt.getLatitude(), _fmt)+"\n"+
				"Lon: "+formatCoordinates((float)mWpt.getLongitude(), _fmt), 
				new GeoPoint(mWpt.getLatitude(), mWpt.getLongitude()),
				mWpt);
		return mOSMOverlayItem;
	}
	/**
	 * Titles the item with the track name instead of the waypoint name.
	 */
	private MyOSMOverlayItem createTrackStartOverlayItem(Waypoint mWpt, int _fmt, String _trkName){
		MyOSMOverlayItem mOSMOverlayItem = new MyOSMOverlayItem(
				_trkName,
				"lat: "+formatCoordinates((float)mWpt.getLatitude(), _fmt)+"\n"+
				"Lon: "+formatCoordinates((float)mWpt.getLongitude(), _fmt), 
				new GeoPoint(mWpt.getLatitude(), mWpt.getLongitude()),
				mWpt);
		return mOSMOverlayItem;
	}
	/**
	 * The marker sits at the leg's end point, and the popup text comes from the caller rather than
	 * from the coordinates.
	 */
	private MyOSMOverlayItem createLegOverlayItem(Leg mLeg, int _fmt, String _title, String _body){
		MyOSMOverlayItem mOSMOverlayItem = new MyOSMOverlayItem(
				_title,
				_body, 
				new GeoPoint(mLeg.getEndLatitude(), mLeg.getEndLongitude()));
		return mOSMOverlayItem;
	}
	/**
	 * Builds the start-line layer from the line's two buoys, indices 0 and 1.
	 */
	public void addOvelayItem(StartLine mStartLine, int _fmt){
		mOSMTTLOverlayItemArray = new ArrayList<MyOSMOverlayItem>();
		mTTLOverlayItemArray = new ArrayList<OverlayItem>();
		MyOSMOverlayItem mOSMOverlayItem;
		OverlayItem mOverlayItem;
		Waypoint mWpt;
		for (int i = 0; i < 2; i++){
			mWpt = mStartLine.getBuoy(i);
			mOSMOverlayItem = createTTLOverlayItem(mWpt, _fmt);
			// The same object goes into both lists, only the declared type differs.
			mOverlayItem = mOSMOverlayItem;
			mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.start32));
			mOSMTTLOverlayItemArray.add(mOSMOverlayItem);
			mTTLOverlayItemArray.add(mOverlayItem);
		}
		mOSMTTLItemizedOverlay = new MyOSMItemizedOverlay(TFT, parentContext, mOSMTTLOverlayItemArray, mTTLOverlayItemArray,ItemizedOverlayManager.TTL);
	}
	/**
	 * Replaces the waypoint layer with every waypoint using the plain marker; the four-argument
	 * overload writes the same fields, so the later call wins.
	 */
	public void addOvelayItem(List<Waypoint> mWptList, int _fmt){
		mOSMWptOverlayItemArray = new ArrayList<MyOSMOverlayItem>();
		mWptOverlayItemArray = new ArrayList<OverlayItem>();
		MyOSMOverlayItem mOSMOverlayItem;
		OverlayItem mOverlayItem;
		Waypoint mWpt;
		for (int i = 0; i < mWptList.size(); i++){
			mWpt = mWptList.get(i);
			mOSMOverlayItem = createWptOverlayItem(mWpt, _fmt);
			mOverlayItem = mOSMOverlayItem;
			mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.wpt));
			mOSMWptOverlayItemArray.add(mOSMOverlayItem);
			mWptOverlayItemArray.add(mOverlayItem);
		}
		mOSMWptItemizedOverlay = new MyOSMItemizedOverlay(TFT,parentContext,mOSMWptOverlayItemArray,mWptOverlayItemArray, ItemizedOverlayManager.WPT);
	}
	
	/**
	 * Marks the waypoint at index _sec as the current one, coloured by _turnType: -1 or 0 blue, 1
	 * red, 2 green. Any other turn type sets no marker there. Other waypoints get the far marker
	 * when the zoom level is at or below Constants.ZOOM_WPT_CHANGE and the normal marker above it.
	 * The layer therefore has to be rebuilt for the marker to change with the zoom level.
	 */
	public void addOvelayItem(List<Waypoint> mWptList, int _fmt, int _sec, int _turnType){
		mOSMWptOverlayItemArray = new ArrayList<MyOSMOverlayItem>();
		mWptOverlayItemArray = new ArrayList<OverlayItem>();
		MyOSMOverlayItem mOSMOverlayItem;
		OverlayItem mOverlayItem;
		Waypoint mWpt;
		// Logs the zoom level that decides the marker choice below.
		Log.d("TFT", "ItemizedOverlayManager. addOvelayItem getZoomLevel "+TFT.mMapViewController.getZoomLevel());
		for (int i = 0; i < mWptList.size(); i++){
			mWpt = mWptList.get(i);
			
			mOSMOverlayItem = createWptOverlayItem(mWpt, _fmt);
			mOverlayItem = mOSMOverlayItem;
			if(i != _sec) {
					if(TFT.mMapViewController.getZoomLevel() <= Constants.ZOOM_WPT_CHANGE){
						mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.wpt_far));
					} else {
						mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.wpt));
					}
			} else {
				switch (_turnType) {
					case -1:
					case 0:
						mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.cur_wpt_blue));
						break;
					case 1:
						mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.cur_wpt_red));
						break;
					case 2:
						mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.cur_wpt_green));
						break;
				}
			}
			mOSMWptOverlayItemArray.add(mOSMOverlayItem);
			mWptOverlayItemArray.add(mOverlayItem);
		}
		mOSMWptItemizedOverlay = new MyOSMItemizedOverlay(TFT,parentContext,mOSMWptOverlayItemArray,mWptOverlayItemArray, ItemizedOverlayManager.WPT);
	}

	/**
	 * One marker per leg. Titles are numbered from 1, so the first leg is shown as the overlay
	 * string followed by 1.
	 */
	public void addOvelayItemLeg(List<Leg> mLegList, int _fmt){
		mOSMLegOverlayItemArray = new ArrayList<MyOSMOverlayItem>();
		mLegOverlayItemArray = new ArrayList<OverlayItem>();
		MyOSMOverlayItem mOSMOverlayItem;
		OverlayItem mOverlayItem;
		TheFastTrackView mTFTView = TFT.myView;
		Leg mLeg;
		for (int i = 0; i < mLegList.size(); i++){
			mLeg = mLegList.get(i);
			// LegInfo is an inner class of TheFastTrackView, so it is created through the
			// activity's view instance; its printLegInfo text becomes the popup body.
			TheFastTrackView.LegInfo myLI = mTFTView.new LegInfo(mLegList.get(i), false, parentContext);
			mOSMOverlayItem = createLegOverlayItem(mLeg, _fmt, parentContext.getString(R.string.st_leg_overlay)+" "+String.valueOf(i+1), myLI.printLegInfo());
			mOverlayItem = mOSMOverlayItem;
			mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.marker1));
			mOSMLegOverlayItemArray.add(mOSMOverlayItem);
			mLegOverlayItemArray.add(mOverlayItem);
		}
		mOSMLegItemizedOverlay = new MyOSMItemizedOverlay(TFT, parentContext, mOSMLegOverlayItemArray, mLegOverlayItemArray, ItemizedOverlayManager.TTL);
	}
	
	/**
	 * One marker per loaded track, placed at the first point of that track.
	 */
	public void addOvelayItem(LoadedTracksManager mLTM, int _fmt){
		mOSMTrackStartOverlayItemArray = new ArrayList<MyOSMOverlayItem>();
		mTrackStartOverlayItemArray = new ArrayList<OverlayItem>();
		MyOSMOverlayItem mOSMOverlayItem;
		OverlayItem mOverlayItem;
		Waypoint mWpt;
		for (int i = 0; i < mLTM.size(); i++){
			mWpt = mLTM.getTrackManager(i).getMyTrkPtListElement(0).getAsWaypoint();
			mOSMOverlayItem = createTrackStartOverlayItem(mWpt, _fmt, mLTM.getTrackManager(i).getName());
			mOverlayItem = mOSMOverlayItem;
			mOverlayItem.setMarker(parentContext.getResources().getDrawable(R.drawable.wpt_green));
			mOSMTrackStartOverlayItemArray.add(mOSMOverlayItem);
			mTrackStartOverlayItemArray.add(mOverlayItem);
		}
		mOSMTrackStartItemizedOverlay = new MyOSMItemizedOverlay(TFT,parentContext,mOSMTrackStartOverlayItemArray,mTrackStartOverlayItemArray, ItemizedOverlayManager.TrkStart);
	}
	
	
	/**
	 * Returns an empty string for a format value other than the three handled.
	 */
	public String formatCoordinates(float _coordinate, int _fmt){
		String _retVal = "";
		switch (_fmt) {
			case Constants.FMT_DECIMAL_DEGREES:
				_retVal = StringFormaters.degreesToDecimalDegrees(_coordinate);
				break;
			case Constants.FMT_DECIMAL_MINUTES:
				_retVal = StringFormaters.degreesToDecimalMinutes(_coordinate);
				break;
			case Constants.FMT_DECIMAL_MINUTES_SECONDS:
				_retVal = StringFormaters.degreesToSeconds(_coordinate);
				break;
		}
		return _retVal;
	}
}
