package com.meldavia.thefasttrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.meldavia.maps.MapViewController;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable
{
	// AppState
	public int appState = 0;
	int myTrkPtListIndex = 0;
	// Data
	protected Boat myBoat = new Boat(1d, 1d,0f,0f);
	List<Waypoint> myWpt = new ArrayList<Waypoint>();
	RouteManager mRouteMgr = new RouteManager(null);
	// Shared & Preferences Manager
	public SharedPreferenceManager mSharedPreferenceManager;

	// Views
	public TheFastTrackView myView;
	public MapViewController mMapViewController;
	protected MapKPIManager mapKPIManager;
	public DisplayManager mDisplayManager;
	public MapView myMapView;
	// Contexts
	private Context myContext;
	// Calculations
	SparseBooleanArray checked;
	private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();
	// Buttons
	private Button buttonZoomPlus;
	private Button buttonZoomMinus;
	private Button buttonBoatLocation;	
	public ImageView buttonMapRotation;
	public ImageView buttonWindStatus;
	protected RelativeLayout cronoButtonBar;	
	private Button buttonMap;
	private Button buttonKPIInfo;
	private Button buttonDownloadMap;
	// Selected wpt info
	String selWptName = "";
	String selWptDefaultName = "";
	// Zoom button menu
	boolean zoomOn = false;
	// Map state
	boolean mapOn = false;
	boolean prevMapOn = mapOn;
	boolean prevZoomOn = zoomOn;
	// Selected wpt info
	int wptNumber = -1;
	// Pin
	MovingWptOverlay myMovingWptOverlay;
	// Create wpt option menu
	double newBearing;
	double newDistance;
	double newLatitude;
	double newLongitude;
	private RelativeLayout  buttonBarCreateWpt;
	// Proximity alerts
	ProximityAlerts mProxAlert;
	// Debug
	Boolean debug=false;

	//
	// Waypoints
	//

	public boolean createWpt(int opc)
	{
		FuncionesNauticas myFN = new FuncionesNauticas();
		switch (opc)
		{
		case 0:
			try
			{
				// Case 0 projects from the boat's current position using newBearing in degrees and
				// newDistance in meters. optProjectWpt fills both fields before triggering this
				// path.
				Location loc = myCalcs.projectWaypoint(myBoat.getLatitude(),
						myBoat.getLongitude(), newBearing, newDistance);
				myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), loc.getLatitude(), loc.getLongitude(), (float)newBearing, selWptName));
				// The original name is recorded against the index of the entry just appended, so
				// it must run after add and before anything else changes the list.
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				// The overlay is given the 1-based count (size), while wptNumber keeps the 0-based
				// index of the same waypoint.
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
				if (debug) Log.d("ProjWpt", (String.valueOf(myBoat.getLocation().distanceTo(loc)) + "," + String
						.valueOf(this.getCurrentWpt())));
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			break;

		case 1:
		case 2:
			// A fix at exactly 0 latitude or 0 longitude counts as "no position", so the waypoint
			// gets the placeholder 0.001/0.001 start and the field bearing instead of one computed
			// from the boat.
			if (newLatitude != 0 && newLongitude != 0)
			{
				try
				{
					myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude, (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude), selWptName));
					updateOriginalName(myWpt.size()-1, selWptDefaultName);
					myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
							myWpt.size(), this);
					wptNumber = myWpt.size() - 1;
				} catch (Exception e)	{
					e.printStackTrace();
					return false;
				}
			} else
			{
				// With no usable boat position, the current time stands in for the boat timestamp,
				// and 0.001/0.001 is the leg start so that no real fix is implied.
				myWpt.add(new Waypoint(System.currentTimeMillis(),0.001, 0.001, newLatitude, newLongitude, (float)newBearing, selWptName));
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
			}
			break;

		case 3:
			if (newLatitude != 0 && newLongitude != 0)
			{
				try
				{
					myWpt.add(new Waypoint(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), newLatitude, newLongitude, (float)newBearing, selWptName));
					updateOriginalName(myWpt.size()-1, selWptDefaultName);
					myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
							myWpt.size(), this);
					wptNumber = myWpt.size() - 1;
					Toast.makeText(getApplicationContext(), "Waypoint Created",
							0).show();
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.d("TFT",  "TheFastTracActivity. CreateWpt "+e.getMessage());
					return false;
				}
			} else
			{
				myWpt.add(new Waypoint(System.currentTimeMillis(),0.001, 0.001, newLatitude, newLongitude, (float)newBearing, selWptName));
				updateOriginalName(myWpt.size()-1, selWptDefaultName);
				myView.addWptOverLay(myWpt.get(myWpt.size() - 1),
						myWpt.size(), this);
				wptNumber = myWpt.size() - 1;
			}
			break;

		case 4:
			if (debug) debugUpdateBoat();
			// Case 4 does not add a waypoint. It turns the already selected wptNumber into the
			// active leg and fails on an out-of-range or -1 index.
			if (wptNumber >= 0 && wptNumber < myWpt.size())
			{
				setCurrentWpt(wptNumber);
				// Bearing from the start point of the leg (previous leg)

				double headingToDest=0.0;
				// The leg bearing is measured from where the leg logically starts. Mid-route that
				// is the previous route waypoint, and after the start it is the start-line
				// midpoint. Otherwise it is the boat's own position.
				if (mRouteMgr.isRouteActive()){
					if (mRouteMgr.getCurrentWptIdx()>0){
						headingToDest = (float)myFN.CalculaDemora(myWpt.get(mRouteMgr.getPrevRouteWpt()).getLatitude(), myWpt.get(mRouteMgr.getPrevRouteWpt()).getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
					else if (mRouteMgr.isAfterStart()){
						headingToDest = (float)myFN.CalculaDemora(mRouteMgr.getStartMiddleWpt().getLatitude(), mRouteMgr.getStartMiddleWpt().getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
					else {
						headingToDest = (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
								myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());	
					}
				}
				else{
					headingToDest = (float)myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
							myWpt.get(this.getCurrentWpt()).getLatitude(), myWpt.get(this.getCurrentWpt()).getLongitude());
				}
				myWpt.get(getCurrentWpt()).setBearingFSL((float) headingToDest);			
				// The start position and time always come from the boat, even when the bearing
				// above was taken from the previous waypoint or the start midpoint.
				myWpt.get(getCurrentWpt()).setStartLatitude(myBoat.getLatitude());
				myWpt.get(getCurrentWpt()).setStartLongitude(myBoat.getLongitude());
				myWpt.get(getCurrentWpt()).setStartTime(myBoat.getLastUpdate());
				
			} else
			{
				return false;
			}
			break;

		default:
			break;
		}
		return true;
	}

	public void setTrkPtListIndex(int index)
	{
		myTrkPtListIndex = index;
	}
	
	//
	// Route management
	//
	
	public void createRouteManager(List<Integer> _wptList){
		// A new manager replaces any previous route state. The arrival radius preference is
		// truncated to whole meters.
		mRouteMgr = new RouteManager(_wptList, getPreferenceWptDist().intValue());		
	}
	
	
	public void createRouteManager(List<Integer> _wptList, List<Integer> _wptTurnList){
		mRouteMgr = new RouteManager(_wptList, _wptTurnList, getPreferenceWptDist().intValue());	
	}
	
	
	public void startRoute(){
		mRouteMgr.startRoute ();
		// wptNumber is taken from the manager only after startRoute, so it points at the route's
		// first waypoint.
		wptNumber = mRouteMgr.getCurrentRouteWpt();
		simpleStateMachine(6);
	}
	
	
	/**
	 * 
	 * @return  Distance in meters for the route
	 */
	public float routeDistance(){
		float distance = 0;
		// Sums straight-line leg lengths between consecutive route waypoints. With fewer than two
		// entries the loop never runs and the result is 0.
		for (int i=0; i< mRouteMgr.wptList.size()-1;i++){
			distance = distance + myWpt.get( mRouteMgr.wptList.get(i)).getLocation().distanceTo(
					myWpt.get( mRouteMgr.wptList.get(i+1)).getLocation());			
		}
		return distance;
	}
	
	
	
	public int calculateNextWpt(){
		
		if(!mRouteMgr.isRouteActive()){
			return -1;
		}
		Waypoint wptCur = myWpt.get(this.getCurrentWpt());		
		int dist2Wpt = (int)(myBoat.getLocation().distanceTo(wptCur.getLocation()));
		// The distance alert latches: once inside the preference radius it stays set, so the
		// advance check below keeps running even if the boat drifts back out.
		if (dist2Wpt < getPreferenceWptDist()) mRouteMgr.setDistAlert(true);
		if (mRouteMgr.isDistAlert() ){
			int nextWpt = mRouteMgr.getNextRouteWpt();
			if (nextWpt>=0){
				Waypoint wptNext = myWpt.get(nextWpt);
				FuncionesNauticas myFN = new FuncionesNauticas();
				double bearingToNext =  myFN.CalculaDemora(myBoat.getLatitude(), myBoat.getLongitude(),
					wptNext.getLatitude(), wptNext.getLongitude());
				double bearingDif = FuncionesNauticas.DiferenciaRumbos(bearingToNext, myBoat.getBearing());
				float distNextBuoy = myBoat.getLocation().distanceTo(wptNext.getLocation());
				float distBetweenBuoy = wptCur.getLocation().distanceTo(wptNext.getLocation());				
				// The boat only advances when the next mark is within 90 degrees of its bearing
				// and it is no farther from the next mark than the current mark is. For example,
				// with marks 1000 m apart, the boat must be 1000 m or less from the next one.
				if (bearingDif<90.0 && distBetweenBuoy >= distNextBuoy ) { 
					if (mRouteMgr.moveToNextWpt()){
						wptNumber= mRouteMgr.getCurrentRouteWpt();
						simpleStateMachine(6);
					}
				}
				
			} else {
				// A negative next index means the current waypoint is the last one in the route,
				// so the route ends here.
				Toast.makeText(this, R.string.st_route_finished, Toast.LENGTH_LONG).show();
				mRouteMgr.stopRoute();
				simpleStateMachine(7);
			}
			
		}
		// Returns -1 only when no route is active. Otherwise it returns 0, whether or not the boat
		// advanced.
		return 0;
	}
	
	public void activateMap(Boolean fromZoomMenu)
	{
		mMapViewController.setVisible(true);
		// The zoom state is saved only on the transition into map mode, so repeated calls don't
		// overwrite the saved value with the already-cleared flag.
		if (!mapOn) {
			prevZoomOn = zoomOn;
			if (zoomOn) {
				zoomOn = false;
			}
		}
		mapOn = true;
		buttonBoatLocation.setVisibility(View.VISIBLE); 
		buttonMap.setVisibility(View.VISIBLE);		
		
		buttonKPIInfo.setVisibility(View.VISIBLE);
		cronoButtonBar.setVisibility(View.INVISIBLE);
		
		mDisplayManager.startMap();
		switch (mMapViewController.getCurrentMapViewType()){
			case 0:
				// to not move the map to boat position when returning form zoom menu  	
				setMapMoved(true);
				myMapView.setVisibility(View.VISIBLE);
				if(mSharedPreferenceManager.osmMapType == 1){
					myMapView.setSatellite(true);
				}
				else{
					myMapView.setSatellite(false); 
				}	

				final LinearLayout layout = (LinearLayout) this.findViewById(R.id.mapLayout);
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				// Only the height field of the existing layout params is changed here;
				// setLayoutParams is not called.
				params.height = myView.getScreenHeight(true);
				break;
			case 3:
				changeButtonMapRotation();
				setMapMoved(false); 
				myMapView.setVisibility(View.GONE);
				mMapViewController.activateMap(myBoat.getLocation());	
				buttonZoomPlus.setVisibility(View.VISIBLE); 
				buttonZoomMinus.setVisibility(View.VISIBLE);
				if (mSharedPreferenceManager.osmMapType == 5 ||
						mSharedPreferenceManager.osmMapType == 4 ||
						mSharedPreferenceManager.osmMapType == 3 ) {
					buttonDownloadMap.setVisibility(View.VISIBLE);
				}
			// Case 3 has no break and falls into default, which only breaks, so the fall-through
			// has no effect.
			default:
				break;
		
		}
		mapKPIManager.enterMapView();
	}
	
	
	public void desactivateMap()
	{
		mapOn = false;
		myMapView.setVisibility(View.INVISIBLE);
		buttonBoatLocation.setVisibility(View.INVISIBLE);
		buttonMapRotation.setVisibility(View.INVISIBLE);
		buttonKPIInfo.setVisibility(View.GONE);
		buttonMap.setVisibility(View.INVISIBLE);
		buttonZoomPlus.setVisibility(View.INVISIBLE); 
		buttonZoomMinus.setVisibility(View.INVISIBLE);
		buttonWindStatus.setVisibility(View.INVISIBLE);
		buttonDownloadMap.setVisibility(View.INVISIBLE);

		mapKPIManager.exitMapView();

		mMapViewController.desactivateMap();
		// The zoom menu is restored if it was open before entering the map. The button bar is then
		// hidden again to match it.
		if (prevZoomOn) {
			zoomOn = true;
		}
		if(zoomOn) {
			hideButtonBar();
		}
		mDisplayManager.stopMap();
	}
	
	public void deleteWaypoint(int selectedWpt)
	{
		// Builds a selection with only selectedWpt set, for the shared delete handling in state 5.
		// An index outside the list marks nothing.
		checked = new SparseBooleanArray();
		for (int i = 0; i < myWpt.size(); i++)
		{
			if (!(i == selectedWpt))
			{
				checked.put(i, false);
			} else
			{
				checked.put(i, true);
			}
		}
		simpleStateMachine(5);
	}

	public void sailToWaypoint(int selectedWpt)
	{
		wptNumber = selectedWpt;
		setCurrentWpt(wptNumber);
		// The leg is only drawn when case 4 accepted the index. The route stop, TTL removal and
		// alarm reset still run either way.
		if (this.createWpt(4))
		{
			createLeg(true);
		}
		removeTTLWpts();
		mProxAlert.resetAlarm();
		if (mRouteMgr.isRouteActive()){
			mRouteMgr.stopRoute();
		}
		
		// appState is set before the state machine runs with -1, which reads the new state.
		appState = 1;
		simpleStateMachine(-1);
	}

	/*
	 Verify that there are at least numWpt waypoints
	 */
	public boolean validateWpts(Context context, int numWpt)
	{
		String usrMsg = "";
		// Only counts 1 to 3 have a message. Any other count still checks the size but shows an
		// empty toast.
		switch (numWpt)
		{
		case 1:
			usrMsg = getResources().getString(R.string.st_ins_wpt);
			break;

		case 2:
			usrMsg = getResources().getString(R.string.st_ins_wpt_ttl);
			break;

		case 3:
			usrMsg = getResources().getString(R.string.st_ins_wpt_ttl_3);
			break;
		} // switch
		if (myWpt.size() < numWpt)
		{
			Toast.makeText(context, usrMsg, 1).show();
			return false;
		}
		return true;
	}
	
	//
	// Optiones waypoint menu
	//

	public void optProjectWpt()
	{
		LayoutInflater factory = LayoutInflater.from(myContext);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_wpt_entry, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		.setTitle(R.string.tt_wpt_entry).setView(textEntryView);
		EditText etBearing = (EditText) textEntryView
				.findViewById(R.id.et_bearing);
		etBearing.setText(String.valueOf((int)myBoat.getBearing()));

	
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				EditText etBearing = (EditText) textEntryView
						.findViewById(R.id.et_bearing);
				EditText etDistance = (EditText) textEntryView
						.findViewById(R.id.et_distance);

				try
				{
					// The bearing is reduced modulo 360, so 370 becomes 10. Negative input stays
					// negative, for example -10 stays -10.
					newBearing = Double.valueOf(etBearing.getText().toString())
							%360.0 ;
				} catch (Exception e)
				{
					// Unparsable input falls back to 0 and the projection still runs. A bad
					// distance yields a waypoint at the boat's position.
					newBearing = 0.0;
					e.printStackTrace();
				}
				
				try
				{
					// The entered distance is in nautical miles and is converted to meters at 1852
					// m per mile.
					newDistance=Double.valueOf(etDistance.getText().toString()) * 1852;
				} catch (Exception e)
				{
					newDistance = 0.0;
					e.printStackTrace();
				}
				
				
				String value = etBearing.getText().toString().trim();
				Toast.makeText(getApplicationContext(), value, 0).show();
				simpleStateMachine(0);
			}
			
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Toast.makeText(getApplicationContext(), "Cancel", 0).show();
				dialog.cancel();
			}
		});

		alert.show();
	}

	public void optMapWpt()
	{
		prevMapOn = mapOn;
		this.activateMap(true);
		hideButtonBar(); 
		buttonBarCreateWpt.setVisibility(View.VISIBLE);

		// PIN
		Drawable marker = this.getResources()
				.getDrawable(R.drawable.pin42);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		// The pin starts at the map center in screen pixels. E6 microdegrees are divided by 1E6 to
		// get degrees.
		GeoPoint pt = myMapView.getProjection().fromPixels(
				myView.centroX, myView.centroY);

		myMovingWptOverlay = new MovingWptOverlay(this.getApplicationContext(),
				marker, (ImageView) findViewById(R.id.drag),
				pt.getLatitudeE6() / 1E6,
				pt.getLongitudeE6() / 1E6);
		// The initial pin position is copied now. Later drags must update newLatitude and
		// newLongitude elsewhere for the waypoint to follow the pin.
		newLatitude = myMovingWptOverlay.getLatitudeSelect();
		newLongitude = myMovingWptOverlay.getLongitudeSelect();
		myMapView.getOverlays().add(myMovingWptOverlay);
		Toast.makeText(getApplicationContext(),
				this.getResources().getString(R.string.st_move_pin),
				1).show();
	}





	public void optCoordinates()
	{
		LayoutInflater factory = LayoutInflater
				.from(myContext);

		final View textEntryView = factory
				.inflate(R.layout.alert_dialog_coordinates_entry,
						null);

		AlertDialog.Builder alert = new AlertDialog.Builder(
				myContext)
		.setTitle(R.string.tt_wpt_coord).setView(
				textEntryView);
		EditText etLatitude = (EditText) textEntryView
				.findViewById(R.id.et_latitude);

		etLatitude.setText(
				StringFormaters.formatFloat((float) myBoat.getLatitude(),4));
		
		
		EditText etLongitude = (EditText) textEntryView
				.findViewById(R.id.et_longitude);

		etLongitude.setText(StringFormaters
				.formatFloat((float) myBoat.getLongitude(),4));

		alert.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(
							DialogInterface dialog,
							int whichButton)
					{
						EditText etLatitude = (EditText) textEntryView
								.findViewById(R.id.et_latitude);
						EditText etLongitude = (EditText) textEntryView
								.findViewById(R.id.et_longitude);
						boolean inputError = false;


						try
						{	
							// If latitude parses but longitude fails, newLatitude keeps the new
							// value and newLongitude keeps the old one. inputError still rejects
							// the input.
							newLatitude = Double.valueOf(etLatitude.getText().toString());
							newLongitude = Double.valueOf(etLongitude.getText().toString());
						} catch (Exception e)
						{
							inputError = true;
							e.printStackTrace();
						}
						// Out-of-range or unparsable coordinates only show a toast. The waypoint
						// is not created and no state change happens.
						if (Math.abs(newLatitude)>90 ||
							Math.abs(newLongitude)>180	
						|| inputError) {
							Toast.makeText(
									getApplicationContext(),
									myContext.getString(R.string.st_coord_input_error),
									1).show();
						}
						else {
							simpleStateMachine(0);
						}
					}

				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,
					int whichButton)
					{
				Toast.makeText(getApplicationContext(),
						"Cancel", 0).show();
				dialog.cancel();
					}
		});
		alert.show();
	}

}
