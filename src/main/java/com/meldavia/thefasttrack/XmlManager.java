/*
 * Reads waypoints or track points from the XML file at fileName with the Android pull parser.
 * readXml takes each element named by _tagType, reads latitude and longitude from its first two
 * attributes and emits a Waypoint when the next name child appears. readTrkXml gathers time and
 * ele children and emits a TrkPt at the element's end tag. Both methods close the stream and
 * return null if advancing the parser throws. readXml reads the boat's position, so it needs the
 * three-argument constructor.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.util.Xml;

import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlManager {
	
	String fileName = "";
	Context parentContext;
	Waypoint curWpt=null;
	Boat boat=null;
	
	public XmlManager(Context _parentContext, String _fileName, Boat _boat) {
		parentContext = _parentContext;
		fileName = _fileName;
		boat = _boat;
	}
	
	public XmlManager(String _fileName) {
		fileName = _fileName;
	}
	
	public List<Waypoint> readXml(String _tagType){
		
		List<Waypoint> myWpt = new ArrayList<Waypoint>();
		
		XmlPullParser parser= Xml.newPullParser();
		File fileIn = new File(fileName);
		FileInputStream fIn = null;
		// If opening the file fails, eventType stays 0, which equals START_DOCUMENT, so the loop
		// below is still entered.
		int eventType=0;	
		InputStreamReader isr;
		
		try {
			fIn = new FileInputStream(fileIn);
			isr = new InputStreamReader(fIn);					
			parser.setInput(isr);
			eventType=parser.getEventType();	
			
		} catch (Exception e) {
			Log.d("Xml", "Exception: " + e.getMessage());
		}
		
		Double lat = 0.0, lon = 0.0;
		// Only the first name element after a matching tag is used; name elements outside such a
		// tag, such as a file-level name, are ignored.
		boolean wptDone = true;
		
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String name=null;
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
			name=parser.getName();
			
			if (name.equalsIgnoreCase(_tagType))
			{
				wptDone = false;					
				// Attributes are taken by position, so attribute 0 must be latitude and 1
				// longitude; a non-numeric value throws NumberFormatException out of this method.
				lat = Double.valueOf(parser.getAttributeValue(0));
				lon = Double.valueOf(parser.getAttributeValue(1));
			}
			if (name.equalsIgnoreCase("name") && !wptDone){

				wptDone = true;
				
				// If nextText fails, the waypoint is still added with an empty name.
				String wptName = "";
				try {
					wptName=parser.nextText();
				} catch (Exception e) {
					Log.d("Xml", "Exception: " + e.getMessage());
				}					
				
				// Points whose name starts with "leg" are skipped
				if (!wptName.toLowerCase().startsWith("leg")){					
					// Start position is the boat's position and start time is the read time; the
					// bearing is 0.
					myWpt.add(new Waypoint(System.currentTimeMillis(), boat.getLatitude(), boat.getLongitude(), lat, lon, 0, wptName));
				}
			}
				// Only START_TAG events are handled; every other event just advances the parser.
				break;			
		}	
		try {
			eventType=parser.next();
		} catch (Exception e) {
			Log.d("Xml", "Exception: " + e.getMessage());
			try { fIn.close(); } catch (Exception e2) { }
			// Any points read so far are discarded.
			return null;
		}
	}		
	
	try { fIn.close(); } catch (Exception e) { }
	return myWpt;
}

	public List<TrkPt> readTrkXml(String _tagType){

		List<TrkPt> myTrk = new ArrayList<TrkPt>();
		
		XmlPullParser parser= Xml.newPullParser();
		File fileIn = new File(fileName);
		FileInputStream fIn = null;
		int eventType=0;	
		InputStreamReader isr;
		
		try {
			fIn = new FileInputStream(fileIn);
			isr = new InputStreamReader(fIn);					
			parser.setInput(isr);
			eventType=parser.getEventType();	
			
		} catch (Exception e) {
			Log.d("Xml", "Exception: " + e.getMessage());
		}
		
		Double lat = 0.0, lon = 0.0;
		// ptEle is reset at each new point but ptTime is not, so a point with no time child reuses
		// the previous point's time string.
		String ptTime = "";
		double ptEle=0;
		boolean trkPtDone = true;
		
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String name=null;
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
			name=parser.getName();
			
			if (name.equalsIgnoreCase(_tagType))
			{
				trkPtDone = false;
				ptEle = 0;
				
				String latString = parser.getAttributeValue(0);
				lat = Double.valueOf(latString);
				
				String lonString = parser.getAttributeValue(1);
				lon = Double.valueOf(lonString);
				
			}
			if (name.equalsIgnoreCase("time") && !trkPtDone){

				try {
					ptTime=parser.nextText();
				} catch (Exception e) {
					Log.d("Xml", "Exception: " + e.getMessage());
				}					
			}
			if (name.equalsIgnoreCase("ele") && !trkPtDone){
	
				try {
					ptEle=Double.valueOf( parser.nextText() );
				} catch (Exception e) {
					Log.d("Xml", "Exception: " + e.getMessage());
				}					
			}
				break;	
			case XmlPullParser.END_TAG:
				
				name=parser.getName();
				
				// The point is added at the end tag, so time and ele children count whatever order
				// they appear in.
				if (name.equalsIgnoreCase(_tagType)){

					trkPtDone = true;

					// Finished the element, add point to list
					
					myTrk.add(new TrkPt(lat, lon, StringFormaters.dateToMillis(ptTime, "yyyy-MM-dd HH:mm:ss"), ptEle ));					
				}
				
				break;
		}	
		try {
			eventType=parser.next();
		} 
		catch (Exception e) {
			Log.d("Xml", "Exception: " + e.getMessage());
			try { fIn.close(); } catch (Exception e2) { }
			return null;
		} 
	}	
	try { fIn.close(); } catch (Exception e) { }
	return myTrk;
	}	
	
}
