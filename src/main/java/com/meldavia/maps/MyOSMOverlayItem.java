/*
 * Map marker that can carry the Waypoint it stands for, which the tap dialog reads back by index.
 */
package com.meldavia.maps;

import com.meldavia.thefasttrack.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MyOSMOverlayItem extends OverlayItem  {

	/**
	 * Stays null when built with the three-argument constructor.
	 */
	Waypoint mWpt = null;
	
	public MyOSMOverlayItem(String aTitle, String aSnippet, GeoPoint aGeoPoint) {
		super(aTitle, aSnippet, aGeoPoint);
	}

	public MyOSMOverlayItem(String aTitle, String aSnippet, GeoPoint aGeoPoint, Waypoint wpt) {
		super(aTitle, aSnippet, aGeoPoint);
		mWpt = wpt;
	}




}
