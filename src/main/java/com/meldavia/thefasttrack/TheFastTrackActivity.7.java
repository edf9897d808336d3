package com.meldavia.thefasttrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.meldavia.maps.MapViewController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable{
	
	// Class attributes
	
	private Context myContext;
	public TheFastTrackView myView;
	protected Boat myBoat					= new Boat(1,1,0,0);			// Boat localization and course
	List<Waypoint> myWpt 					= new ArrayList<Waypoint>();	// Waypoints list
	List<Leg> myLegList						= new ArrayList<Leg>();			// Route legs list
	public TrackManager mTrackMgr			= new TrackManager (true);			// Track with navigation information
	RouteManager mRouteMgr					= new RouteManager(null);
	StartLine myStartLine					= null;
	MyChronometer raceChrono				= new MyChronometer();			// Race time control
	
    DisplayManager mDisplayManager			= null;  
    public MapViewController mMapViewController;   
    
	boolean zoomOn = false;
	boolean mapOn = false;
	int opcSelect = 0;	
    int wptNumber = -1;
    SparseBooleanArray checked;					// Used in select TTL wpts from Wpt List
    
	Location myLoc;								// Current Location

	double newLatitude;
	double newLongitude;
	double newBearing;
	    
	
	public void optCoordinatesDecimalMinutes() {

	    LayoutInflater factory = LayoutInflater.from(myContext);             
	    
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_coordinates_decimal_minutes, null); 	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
	            .setTitle(R.string.tt_wpt_coord)
	            .setView(textEntryView);
	    
	    // Latitude
	    int latDegrees = Math.abs((int)myBoat.getLatitude());
	    // The minutes come from the absolute value, so the fraction is always positive and the
	    // hemisphere is carried only by the spinner. Example: -43.5083 gives 43 degrees and 30.5
	    // minutes, shown with at most two decimals by the ###.## pattern.
	    double tmpMinutes = (Math.abs(myBoat.getLatitude()) - latDegrees)*60.0;
	    double latMinutes = tmpMinutes;
	    NumberFormat formatter = new DecimalFormat("###.##");      
	    
	    EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_degrees);
	    etLatitudeDegrees.setText(String.valueOf(latDegrees));
	    EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_minutes);
	    etLatitudeMinutes.setText(formatter.format(latMinutes));
	    
	    Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_dm_lat); 
	    if (myBoat.getLatitude()<0){	    	
	    	sp_lat.setSelection(1);
	    }
	    else{
	    	sp_lat.setSelection(0);   
	    }
	    
	    // Longitude
	    int lonDegrees = Math.abs((int)myBoat.getLongitude());
	    double lonMinutes = (Math.abs(myBoat.getLongitude()) - lonDegrees)*60.0;

	    EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_degrees);
	    etLongitudeDegrees.setText(String.valueOf(lonDegrees));
	    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_minutes);
	    etLongitudeMinutes.setText(formatter.format(lonMinutes));
	    
	    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_dm_lon);  
	    if (myBoat.getLongitude()<0){  	    
	        	sp_lon.setSelection(1);
	        }
	    else{
	    	sp_lon.setSelection(0);    
	    }    
	    
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_degrees);
		        EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_latitude_minutes);
		        Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_dm_lat); 
		        EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_degrees);
			    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_dm_longitude_minutes);
			    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_dm_lon);
			    boolean inputError = false;	

			    try{
			    	// Minutes may be typed with a decimal comma, so it is swapped for a dot before
			    	// parsing. Example: 43 and 30,5 give 43 + 30.5/60 = 43.5083. Spinner position
			    	// 0 is north, and any later position makes the value negative.
			    	newLatitude = Double.valueOf(etLatitudeDegrees.getText().toString()) + Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", "."))/60;
			    	if(sp_lat.getSelectedItemPosition()>0){
			    		newLatitude = newLatitude*(-1);
			    	}
			    	newLongitude = Double.valueOf(etLongitudeDegrees.getText().toString()) + Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", "."))/60;
			    	if(sp_lon.getSelectedItemPosition()>0){
			    		newLongitude = newLongitude*(-1);
			    	}		    	 
			    }
			    catch(Exception e){
			    	inputError = true;
			    	e.printStackTrace();
			    }
			    
			    // The parse is repeated here outside the try, so a field that made the try fail
			    // can throw again here before the error toast appears. The bounds look at the
			    // typed magnitudes only; the sign comes from the spinner.
			    if(inputError																	||
			    	Math.abs(Double.valueOf(etLatitudeDegrees.getText().toString()))>90  	|| 
			    	Math.abs(Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", ".")))>60  	||
			    	Math.abs(Double.valueOf(etLongitudeDegrees.getText().toString()))>180	|| 
			    	Math.abs(Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", ".")))>60){	     	
			    	Toast.makeText(getApplicationContext(), myContext.getString(R.string.st_coord_input_error), Toast.LENGTH_LONG).show();
			    	}
			    else{
			    	// Only input that passes the checks moves the state machine on; newLatitude
			    	// and newLongitude were already written by the try even when the check fails.
			    	simpleStateMachine(0);
			    }
		    }
		});

	    alert.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        //Cancelled.
		            Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
		        }
		    });
	    alert.show();
	}   
	
	public void optCoordinatesComplete() {

	    LayoutInflater factory = LayoutInflater.from(myContext);             
	    
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_coordinates_complete_entry, null); 
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
	            .setTitle(R.string.tt_wpt_coord)
	            .setView(textEntryView);
	    
	    // Latitude
	    int latDegrees = Math.abs((int)myBoat.getLatitude());
	    // The fraction is split into whole minutes and fractional seconds. Example: 43.5083 gives
	    // 0.5083*60 = 30.5 minutes, so 30 minutes and 0.5*60 = 30 seconds.
	    double tmpMinutes = (Math.abs(myBoat.getLatitude()) - latDegrees)*60.0;
	    int latMinutes = (int)tmpMinutes;
	    double tmpSeconds = (tmpMinutes - latMinutes)*60.0;
	    double latSeconds = tmpSeconds;
	    NumberFormat formatter = new DecimalFormat("###.##");      
	    
	    EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_latitude_degrees);
	    etLatitudeDegrees.setText(String.valueOf(latDegrees));
	    EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_latitude_minutes);
	    etLatitudeMinutes.setText(String.valueOf(latMinutes));
	    EditText etLatitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_latitude_seconds);
	    etLatitudeSeconds.setText(formatter.format(latSeconds));
	    
	    Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_lat); 
	    if (myBoat.getLatitude()<0){	    	
	    		sp_lat.setSelection(1);
	    }
	    else{
	    		sp_lat.setSelection(0);
	    }
	    
	    // Longitude
	    int lonDegrees = Math.abs((int)myBoat.getLongitude());
	    tmpMinutes = (Math.abs(myBoat.getLongitude()) - lonDegrees)*60.0;
	    int lonMinutes = (int)tmpMinutes;
	    tmpSeconds = (tmpMinutes - lonMinutes)*60.0;
	    double lonSeconds = tmpSeconds;

	    EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_longitude_degrees);
	    etLongitudeDegrees.setText(String.valueOf(lonDegrees));
	    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_longitude_minutes);
	    etLongitudeMinutes.setText(String.valueOf(lonMinutes));
	    EditText etLongitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_longitude_seconds);
	    etLongitudeSeconds.setText(formatter.format(lonSeconds));
	    
	    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_lon); 
	    if (myBoat.getLongitude()<0){
	        	sp_lon.setSelection(1);
	        }
	    else{
	        	sp_lon.setSelection(0);    
	    }    
	    
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	EditText etLatitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_latitude_degrees);
		        EditText etLatitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_latitude_minutes);
		        EditText etLatitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_latitude_seconds);
		        Spinner sp_lat = (Spinner)textEntryView.findViewById(R.id.sp_lat); 
		        EditText etLongitudeDegrees = (EditText) textEntryView.findViewById(R.id.et_longitude_degrees);
			    EditText etLongitudeMinutes = (EditText) textEntryView.findViewById(R.id.et_longitude_minutes);
			    EditText etLongitudeSeconds = (EditText) textEntryView.findViewById(R.id.et_longitude_seconds);
			    Spinner sp_lon = (Spinner)textEntryView.findViewById(R.id.sp_lon);
			    boolean inputError = false;	

			    try{
			    // Whole minutes are parsed without comma replacement, so only the seconds field
			    // accepts a decimal comma. Example: 43, 30 and 30 give 43 + 0.5 + 0.00833 =
			    // 43.5083.
			    newLatitude = Double.valueOf(etLatitudeDegrees.getText().toString()) + Double.valueOf(etLatitudeMinutes.getText().toString())/60 
			  			+ Double.valueOf(etLatitudeSeconds.getText().toString().replace(",", "."))/3600;
			    if(sp_lat.getSelectedItemPosition()>0){
			    	newLatitude = newLatitude*(-1);
			    }
			    newLongitude = Double.valueOf(etLongitudeDegrees.getText().toString()) + Double.valueOf(etLongitudeMinutes.getText().toString())/60 
				  			+ Double.valueOf(etLongitudeSeconds.getText().toString().replace(",", "."))/3600;
			    if(sp_lon.getSelectedItemPosition()>0){
			    	newLongitude = newLongitude*(-1);
			    }		    	 
			    }
			    catch(Exception e){
			    	inputError = true;
			    	e.printStackTrace();
			    }
			    
			    if(inputError																	||
			    	Math.abs(Double.valueOf(etLatitudeDegrees.getText().toString()))>90  			|| 
			    	Math.abs(Double.valueOf(etLatitudeMinutes.getText().toString()))>60  			||
			    	Math.abs(Double.valueOf(etLatitudeSeconds.getText().toString().replace(",", ".")))>60||
			    	Math.abs(Double.valueOf(etLongitudeDegrees.getText().toString()))>180			|| 
			    	Math.abs(Double.valueOf(etLongitudeMinutes.getText().toString()))>60			|| 
			    	Math.abs(Double.valueOf(etLongitudeSeconds.getText().toString().replace(",", ".")))>60){	     	
			    	Toast.makeText(getApplicationContext(), myContext.getString(R.string.st_coord_input_error), Toast.LENGTH_LONG).show();
			    	}
			    else{
			    	simpleStateMachine(0);
			    }
		    }
		});

	    alert.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        //Cancelled.
		            Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
		        }
		    });
	    alert.show();	    
	}
	
	/**
	 * Uses the boat's own position as the new waypoint, which is why callers check isLocalized
	 * first.
	 */
	public void optCurPos() {		
	
		newLatitude = myBoat.getLatitude();
		newLongitude = myBoat.getLongitude();
		// The bearing is turned through 180 degrees and adjusted back into range, so the new point
		// uses the reverse of the boat's course.
		newBearing = FuncionesNauticas.AjustaRumbo(myBoat.getBearing()-180f);			
		simpleStateMachine(0);		
	
	}

	public void optPrevWpt() {
		
		List<String> listWptTitles = new ArrayList<String>();
		
		for(int i=0; i<myWpt.size();i++){
			listWptTitles.add(myWpt.get(i).getName()); 
		}
		
		CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		
		 // Preselects the first entry so that OK with no tap picks waypoint 0, matching the
		 // initial checked item given to setSingleChoiceItems.
		 wptNumber = 0;		 		
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		    .setTitle(R.string.tt_wpt_number)
		   .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	wptNumber = whichButton;
		        }

		        
		    });	    
		    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {			    	
			    	if(wptNumber<0){
			    		wptNumber = 0;
			    	}
			    	
			    	// Guards the index against the list having shrunk while the dialog was open.
			    	// The button bar is hidden whether or not a waypoint was picked.
			    	if(wptNumber<=myWpt.size()-1){		    	
			    		Toast.makeText(getApplicationContext(), myWpt.get(wptNumber).getName(), Toast.LENGTH_SHORT).show();
			    	
			    		simpleStateMachine(6);
			    	}
			    	hideButtonBar();
			    }
		    });
	
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
			        dialog.cancel();
			    }
		});
		
		alert.show();
	
	}

	/**
	 * Dispatches the waypoint-source choice: 0 projected from the boat, 1 picked on the map, 2
	 * typed as coordinates, 3 the current position, 4 an earlier waypoint.
	 */
	public void handleWptDialog(int _opcSelect){
		
		switch (_opcSelect){    	
			case 0:
				// Projecting a waypoint needs a GPS fix, so without one only a toast is shown.
				if(myBoat.isLocalized()){
					optProjectWpt();
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_gps), Toast.LENGTH_SHORT).show();				
				}					
			break;
				
			case 1:
				// Map view type 3 is OpenStreetMap, where map waypoints are not available
				if(mMapViewController.getCurrentMapViewType()==3){				
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_map_wpt_osm), Toast.LENGTH_LONG).show();
				}
				else{	
					optMapWpt();
				}
			break;
			
			case 2:						
					
			    switch (getPreferenceDegreeType()) { 
			    
		        case 0:
		        	optCoordinates();
		           return;
		        case 1:            
		        	optCoordinatesDecimalMinutes();
		           return;
		        
		        case 2:        	
		        	optCoordinatesComplete();
		        	return;        
		        case 3:                      
		           return;    
			    }      
			break;
    			
    			case 3:
    				if(myBoat.isLocalized()){
    					opcSelect = 3;
						optCurPos();
					}
					else{    						
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_gps), Toast.LENGTH_SHORT).show();
					}
				break;				
				
				case 4:
					// With no waypoints the chooser list would be empty, so it is not opened.
					if(myWpt.size()>0){
						optPrevWpt();
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_no_wpt), Toast.LENGTH_SHORT).show();				
					}				
				break;
			}	
	}
	/**
	 * A start line needs exactly two checked waypoints. Each checked waypoint is flagged while
	 * counting, so on any other count every flag is cleared again and false is returned.
	 */
	boolean validateTTLWpts(){
		
		int countSelected = 0;
		int buoys []= new int [2];
		
		for(int i=0;i<myWpt.size(); i++){			
			if(checked.get(i)){
				// Only the first two indices are stored, so a third check cannot overrun the
				// array; the count still rises and the selection is rejected.
				if(countSelected<2)buoys[countSelected] = i;
				countSelected++;		
				myWpt.get(i).setStartLine(true);
			}				
		}
		if(countSelected!=2){			
			for(int i=0;i<myWpt.size(); i++){
				myWpt.get(i).setStartLine(false);
			}
			return false;	
		}
		else{
			// The line is built before the view is updated, so the view receives the new line and
			// not the previous one.
			myStartLine = new StartLine(buoys[0], myWpt.get(buoys[0]), buoys[1], myWpt.get(buoys[1]));
			myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);
			// When the preference is set, the route begins after the start, measured from the
			// midpoint of the line.
			if(getPreferenceStartRouteAfterTTL()){
				mRouteMgr.setAfterStart(true);
				mRouteMgr.setStartMiddleWpt(myStartLine.getStartMiddleWpt());
			}
			// The old start-line marker is removed before the new one is drawn, so only one is
			// shown.
			myView.removeTTLWpt();			
			myView.updateTTLWpt();
			return true;
		}			
	}
	
	/**
	 * Reverses validateTTLWpts: drops the line, refreshes the view with a null line, and clears
	 * every waypoint's start-line flag.
	 */
	void removeTTLWpts(){		
		myStartLine = null;
		myView.updatePosition(myBoat, myWpt, getCurrentWpt(), myLegList, mTrackMgr.getMyTrkPtList(), myStartLine, myLoc, raceChrono, mapOn, zoomOn);		
		myView.removeTTLWpt();		
		for (int i=0; i<myWpt.size(); i++){
			myWpt.get(i).setStartLine(false);
		}
		mDisplayManager.updateZoomKPI();
	}
}
