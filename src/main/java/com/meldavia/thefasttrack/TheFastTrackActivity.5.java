package com.meldavia.thefasttrack;

import android.location.Location;
import android.util.SparseBooleanArray;
import android.widget.Button;
import com.google.android.maps.MapActivity;
import com.meldavia.maps.MapViewController;
import com.meldavia.util.Compass;
import com.meldavia.util.Log;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable
{
	private Button buttonBoatLocation;
	SparseBooleanArray checked;
	private Compass mCompass;
	protected KPIManager myKPIMgr;
	public TheFastTrackView myView;
	Boolean debug = false;
	private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();
	public boolean mapMoved = false;
	public int appState = 0;
	protected Boat myBoat = new Boat(1.0, 1.0, 0.0F, 0.0F);
	List<Waypoint> myWpt = new ArrayList<Waypoint>();
	List<Leg> myLegList = new ArrayList<Leg>();
	public TrackManager mTrackMgr = new TrackManager(true);
	RouteManager mRouteMgr = new RouteManager(null);
	LoadedTracksManager mLoadedTracksMgr = new LoadedTracksManager();
	StartLine myStartLine = null;
	int currentWpt = -1;
	boolean previousDecision = true;
	MyChronometer raceChrono = new MyChronometer();
	String wptNamePref = "Waypoint ";
	boolean zoomOn = false;
	boolean mapOn = false;
	int opcSelect = 0;
	int wptNumber = -1;
	Location myLoc;
	ProximityAlerts mProxAlert;
	public MapViewController mMapViewController;
	private boolean userStartCompass;
	private boolean loadingTrack;
	private int lctViewType;
	private int lctViewTypeDestination;

	// State Machine
	  public void simpleStateMachine(int _event) 
	  {
		  {
			// Kept only for the debug trace of the transition.
			int appOriginalState = appState;

			switch (appState)
			{
			// No tracking state
			case 0:
				switch (_event)
				{
				// New waypoint
				case 0:
					if (createWpt(opcSelect) && myWpt.size()>0 && previousDecision)
						showDialog(3);
					break;

				// Clear all legs
				case 4:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,currentWpt,myLegList,mTrackMgr.getMyTrkPtList(),
							  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					break;

				// Delete checked waypoints
				case 5:
					// Copies the current wpt list
					int limit=myWpt.size();
					int originalWpt = getCurrentWpt();
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts from the route too
						if(checked.get(i))
						{
							if (i<originalWpt)
								countLess++;
							// A deleted waypoint maps to -1, so legs that were heading to it end
							// up with no destination.
							wptNumMap.add(-1);
							if (mRouteMgr.size()>0)
								mRouteMgr.deleteWpt(i);						
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							// Surviving waypoints shift down by the number of deleted entries
							// before them, e.g. with 0..4 and 1 and 3 checked, index 4 maps to 2.
							// countLess only counts deletions below the current waypoint, so this
							// mapping holds only for indexes up to the current one.
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								// Waypoints that still carry an auto name are renamed from their
								// new position, using the size of the list built so far.
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					// The list is swapped only after the loop, so myWpt.get(i) above still reads
					// the old indexes.
					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						// Legs with no destination (-1) or an index outside the old list keep
						// their value.
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}

					// Updates view
					myView.updateWptItimizedOverlay(myWpt);
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);					
					break;

				// Select waypoint
				case 6:
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if(createWpt(4))
						createLeg(true);
					
					// Selecting a waypoint always moves the app into the tracking state, even when
					// no leg was created.
					appState = 1;
					previousDecision=true;
					mProxAlert.resetAlarm();

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(-1);
					break;
				}
				break;

			// Tracking state
			case 1:
				switch (_event)
				{
				// New waypoint
				case 0:                            
					if (createWpt(opcSelect) && getCurrentWpt()>=0 && previousDecision)
						showDialog(3);

					// Event processing
					simpleStateMachine(-1);
					break;

				// Boat position update
				case 2:
					// Calculates the current leg and wpt
					if (myCalcs.calculateLegChange(myWpt.get(getCurrentWpt()), myBoat) )
					{
						createLeg(false);
					}
					else
					{
						// Now for the next leg to process, we'll calculate VMG
						if (myLegList.size()>0)
						{
							// Asign the VMG for the current leg that is ending
							float mVMG=myCalcs.calculateVMGAverage(myLegList.get(myLegList.size()-1), myWpt.get(getCurrentWpt()), myBoat);

							// Updates current leg's data
							myLegList.get(myLegList.size()-1).setVmg(mVMG);
							myLegList.get(myLegList.size()-1).setAvgBearing(myCalcs.calculateDeviance(myLegList.get(myLegList.size()-1), myWpt.get(getCurrentWpt()), myBoat));
						}

						// Asign the new bearing to next gate
						myBoat.setBearingToWpt(myBoat.getLocation().bearingTo(myWpt.get(getCurrentWpt()).getLocation()));
					}
					break;

				// Clear all legs
				case 4:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					
					// After clearing, a new leg is opened at once if the boat is still heading to
					// a waypoint.
					if (getCurrentWpt()>=0)
					{
						createLeg(true);
					}
					
					break;
					
				// Delete checked waypoints
				case 5:
					// Copies the current wpt list
					int limit=myWpt.size();
					int originalWpt = getCurrentWpt();
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts and routes left empty by them
						if(checked.get(i))
						{
							if (i<originalWpt)
								countLess++;
							wptNumMap.add(-1);
							if (mRouteMgr.size()>0)
							{
								mRouteMgr.deleteWpt(i);
								if (mRouteMgr.size()==0)
									mRouteMgr.deleteRoute();
							}
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}
					
					// This must run before any code that reads the current waypoint, because the
					// old index may now point past the shortened list. A deleted current waypoint
					// becomes -1.
					setCurrentWpt(wptNumMap.get(getCurrentWpt()));

					// Update wpt itemized overlay
					myView.updateWptItimizedOverlay(myWpt);
					
					// If current wpt was deleted
					if (checked.get(originalWpt))
					{
						// Change to idle state
						appState = 0;
							
						// Updates view
						myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
			  			   		  		  	  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					}
					// If current wpt wasn't deleted, wptNumber is updated
					else
					{
						// The current waypoint survived, so its new index is kept in wptNumber as
						// well. That way a later select event uses the remapped value.
						wptNumber=wptNumMap.get(originalWpt);
						if (setCurrentWpt(wptNumber))
						{
							// Updates view
							myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
									  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
						}
					}
					break;

				// Select waypoint
				case 6:
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if(createWpt(4))
						createLeg(true);
					
					appState = 1;
					mProxAlert.resetAlarm();

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(-1);
					break;

				// Stop going to a waypoint
				case 7:
					if (myLegList.size()>0)
					{
						// Creates a new leg with no destination
						createLeg(false);
						
						// Sets that new leg to point to no wpt
						myLegList.get(myLegList.size()-1).setRoute2Wpt(-1);
					}

					wptNumber=-1;
					setCurrentWpt(wptNumber);
					
					// If route was active, it's deactivated
					if (mRouteMgr.isRouteActive())
						mRouteMgr.stopRoute();
					
					// Updates app's state
					appState = 0;

					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());

					// Event processing
					simpleStateMachine(-1);
					break;
				}
				break;

			// Time to line state
			case 2:
				switch (_event)
				{
				// New waypoint
				case 0:
					createWpt(opcSelect);

					// Event processing
					simpleStateMachine(-1);
					break;

				// Clear all legs
				case 4:
					// Clear the legs
					myLegList.clear();

					// Updates view
					myView.removeLegOverlay();
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					
					if (getCurrentWpt()>=0)
					{
						createLeg(true);
					}
					
					break;

				// Delete checked waypoints
				case 5:
					// Copies the current wpt list
					int limit=myWpt.size();
					int originalWpt = getCurrentWpt();
					int countLess = 0;
					List<Integer> wptNumMap=new ArrayList<Integer>();
					List<Waypoint> myNewWpt=new ArrayList<Waypoint>();
					boolean stopStart=false;

					// Removes the marked waypoints
					for(int i=0;i<limit;i++)
					{
						// Deletes marked wpts from the route too
						if(checked.get(i))
						{
							if (i<originalWpt)
								countLess++;
							wptNumMap.add(-1);
							if (mRouteMgr.size()>0)
								mRouteMgr.deleteWpt(i);

							// A start line wpt was deleted
							if (myStartLine.getWptIndex(0)==i || myStartLine.getWptIndex(1)==i)
								stopStart=true;
						}
						else
						{
							Waypoint mWpt=myWpt.get(i);
							wptNumMap.add(i-countLess);
							
							if (mWpt.isOriginalName())
							{
								String wptName=getWptDefaultName(myNewWpt.size()-1,myNewWpt);
								mWpt.setName(wptName);
							}
							
							myNewWpt.add(mWpt);
						}
					}

					myWpt=myNewWpt;

					// Remaps the leg destinations to the new wpt indexes
					for(int i=0;i<myLegList.size();i++)
					{
						int tmpIndex=myLegList.get(i).getRoute2Wpt();
						if (tmpIndex>=0 && tmpIndex<wptNumMap.size())
							myLegList.get(i).setRoute2Wpt(wptNumMap.get(tmpIndex));
					}

					// Updates view
					myView.removeWptItimizedOverlay();
					myView.resetOverlayWptList(myWpt);
					myView.updatePosition(myBoat, myWpt,getCurrentWpt(),myLegList,mTrackMgr.getMyTrkPtList(),
							  			  myStartLine,myLoc, raceChrono,mapOn,zoomOn);
					myView.removeTTLWpt();
					myView.updateTTLWpt();

					// Leaves the time to line state
					if (stopStart)
						simpleStateMachine(7);
					break;
					
				// Select waypoint
				case 6:
					setCurrentWpt(wptNumber);
					
					// Updates app's state
					if (createWpt(4))
						createLeg(true);
					
					// Removes TTL Wpts
					removeTTLWpts();

					appState = 1;
					mProxAlert.resetAlarm();
	
					// Updates wpt overlay
					mMapViewController.addWptOvelayItem(getWptList());
	
					// Event processing
					simpleStateMachine(-1);
					break;

				// Clear time to line
				case 7:
					// Removes TTLWpt
					removeTTLWpts();
					
					// Changes state					
					appState=0;
	
					// Event processing
					simpleStateMachine(-1);
					
					break;

				// Go to the start line
				case 8:
					// The open leg is detached from its waypoint, because the target is now the
					// start line and not a waypoint.
					if (myLegList.size()>0)
						myLegList.get(myLegList.size()-1).setRoute2Wpt(-1);
					
					wptNumber=-1;
					setCurrentWpt(wptNumber);
					
					// Event processing
					simpleStateMachine(9);
					break;
					
				// Update time to line
				case 9:
					// Calculates the distance to the start line
					double distTL=myCalcs.calculateStartLineCrossing(myBoat, myStartLine);
					
					if (debug) Log.d("TTL","Distance:"+distTL);
					
					// Saves the last values received
					myStartLine.setLastBoatDistance((float)distTL);
					// The time is kept in seconds as a double, next to the distance stored just
					// above.
					myStartLine.setLastTimeCalculated((double)System.currentTimeMillis()/1000.0);

					// Calculates time to line
					int timeTL=(int)(distTL / myBoat.getSpeed() );
					
					// The value is capped at 999 so the display never goes past three digits.
					if (timeTL>999)
						timeTL=999;
					
					if (debug) Log.d("TTL","Datos:"+myStartLine.getLastBoatDistancePrev()+myStartLine.getLastBoatDistance()+myStartLine.getLastTimeCalculated()+
							myStartLine.getLastTimeCalculatedPrev());
					
					if (debug) Log.d("TTL","ETS:"+timeTL);
					
					// Displays the value on screen
					myStartLine.setTimeToLine(timeTL);
					
					break;
				}					
				break;

			}

			//---Debugging Code---					
			if (debug)
				Log.d("TFT", "State: " + String.valueOf(appOriginalState) + " Event: " 
						+ String.valueOf(_event) + " --> State: " + String.valueOf(appState));
		}
	  }

	  public Boat getBoat()
	  {
		  return myBoat;
	  }
	  
	  public KPIManager getKPIManager()
	  {
		  return myKPIMgr;
	  }
	  
	  public List<Leg> getLegList()
	  {
		  return myLegList;
	  }

	  public Waypoint getWpt(int _idx)
	  {
		  return _idx<myWpt.size() && _idx>=0?myWpt.get(_idx):null;
	  }
	  
	  public int getWptListSize()
	  {
		  return myWpt.size();
	  }

	  public List<Waypoint> getWptList()
	  {
		  return myWpt;
	  }
	  
	  public String getCurrentWptName()
	  {
		  return myWpt.get(getCurrentWpt()).getName();
	  }
	  
	  public int getCurrentWpt()
	  {
		  return currentWpt;
	  }
	  
	  public int getCurrentWptTurn()
	  {
		  return mRouteMgr.getCurrentRouteWptTurn();
	  }

	  public LoadedTracksManager getmLoadedTracksMgr() {
		return mLoadedTracksMgr;
	  }

	  public Compass getCompass() {
		return mCompass;
	  }

	  public void setCompass(Compass mCompass) {
		this.mCompass = mCompass;
	  }
	  
	  public void changeCompassStatus()
	  {
		  // Stops the compass only if the user started it. If it is running for another reason,
		  // the user action starts it and takes ownership.
		  if (mCompass.isActive() && userStartCompass)
		  {
			  mCompass.stop();
			  userStartCompass=false;
		  }
		  else
		  {
			  mCompass.start();
			  userStartCompass=true;
		  }
	  }
	  
	  public boolean isCompassActiveForUser()
	  {
		  return mCompass.isActive() && userStartCompass;
	  }

		public boolean isMapMoved() {
			return mapMoved;
		}

		public void setMapMoved(boolean mapMoved) {
			this.mapMoved = mapMoved;
			
			// Sets the map button icon only in the Map View
			if (getWindowIndex()==1)
			{
				if (mapMoved)
					buttonBoatLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animate_moved),null,null,null);
				else
					buttonBoatLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.animate),null,null,null);
			}
		}
	  
	  public boolean isMapOn() {
		return mapOn;
	  }

	  public void setMapOn(boolean mapOn) {
		this.mapOn = mapOn;
	  }

	  /**
	   * Always returns true, so callers that test the result always take the true branch.
	   */
	  public boolean setCurrentWpt(int _currentWpt) {
		  currentWpt=_currentWpt;
		  return true;
	  }
	  
	  public void setChecked(SparseBooleanArray _checked)
	  {
		  checked=_checked;
	  }
	  
	  public boolean isLoadingTrack() {
		return loadingTrack;
	  }

	  public void setLoadingTrack(boolean _loading) {
		this.loadingTrack = _loading;
	  }

	  public int getLCTViewType() {
		return lctViewType;
	  }

	  public void setLCTViewType(int _val) {
		this.lctViewType = _val;
		Log.d("TFT","lctViewType changed to "+this.lctViewType);
	  }

	  public int getLCTViewTypeDestination() {
		return lctViewTypeDestination;
	  }

	  public void setLCTViewTypeDestination(int _val) {
		this.lctViewTypeDestination = _val;
		Log.d("TFT","lctViewTypeDestination changed to "+this.lctViewTypeDestination);
	  }


	  /**
	   * Does nothing unless the preference for generating legs is on. It closes the open leg at
	   * the boat's current position and time, then opens a new leg toward the current waypoint.
	   */
	  public void createLeg(Boolean newWpt)
	  {
		  if (getPreferenceGenerateLegs())
		  {
			  // Asigns the values of the ending leg (1)
			  if (myLegList.size()>0)
			  {
				  Leg tmpLeg=myLegList.get(myLegList.size()-1);
				  tmpLeg.setEndTime(System.currentTimeMillis());
				  tmpLeg.setEndLatitude(myBoat.getLatitude());
				  tmpLeg.setEndLongitude(myBoat.getLongitude());
			  }

			  // Create a new waypoint if there isn't one
			  Waypoint tmpWpt;
			  if (getCurrentWpt()>=0)
			  {
				  tmpWpt=myWpt.get(getCurrentWpt());
			  }
			  else
			  {
				  // With no current waypoint, a temporary waypoint at the boat position is used to
				  // work out the leg type. It is never added to myWpt.
				  tmpWpt=new Waypoint(System.currentTimeMillis(),myBoat.getLatitude(),myBoat.getLongitude(),
						  				myBoat.getLatitude(),myBoat.getLongitude(),0.0f,wptNamePref+String.valueOf(myWpt.size()+1));
			  }

			  // Defines the leg data (2)
			  myBoat.setLegType(myCalcs.calculateLegType(tmpWpt, myBoat));
			  
			  Leg newLeg;
			  
			  // Defines the leg to draw
			  if (newWpt)
			  {
				  // If the leg has changed due to a new wpt event
				  newLeg=new Leg(tmpWpt.getStartTime(),tmpWpt.getStartLatitude(), tmpWpt.getStartLongitude(), myBoat.getLegType(),getCurrentWpt());
			  }
			  else
			  {
				  // If the leg has changed due to a triggered event
				  newLeg=new Leg(myBoat.getLastUpdate(),myBoat.getLatitude(), myBoat.getLongitude(), myBoat.getLegType(),getCurrentWpt());				  
			  }
			  myLegList.add(newLeg);
			  
			  // The first leg is stored but not drawn, since the overlay is only added once there
			  // are two or more legs.
			  if (myLegList.size()>1)
				  myView.addLegOverLay(newLeg,this);

			  // Debug
			  if (newWpt && debug)
				  Log.d("NewWpt","Boat "+String.valueOf(myBoat.getLatitude())+", "+String.valueOf(myBoat.getLongitude())+
				  						", "+ String.valueOf(myBoat.getLastUpdate())+"\n"+
				  			"Wpt  "+String.valueOf(tmpWpt.getStartLatitude())+", "+String.valueOf(tmpWpt.getStartLongitude())+
				  							", "+ String.valueOf(tmpWpt.getStartTime())+"\n"+
				  			"Leg  "+String.valueOf(newLeg.getStartLatitude())+", "+String.valueOf(newLeg.getStartLongitude())+
							", "+ String.valueOf(newLeg.getStartTime())
					  );			  
			  
		  }
	  }
	  
	  /**
	   * Builds the default name from the position. Any _idx inside the list gives "Waypoint " +
	   * (_idx + 2), e.g. _idx 1 gives "Waypoint 3". An _idx of -1 or one past the end gives
	   * "Waypoint 1".
	   */
	  protected String getWptDefaultName(int _idx,List<Waypoint> _wptLst)
	  {
		  // Calculates the auto-wpt name
		  int wptCount=0;
		  for(int i=0;i<=_idx;i++)
			  if (_idx>=0 && _idx<_wptLst.size())
				  wptCount++;
		  
		  return wptNamePref+String.valueOf(wptCount+1);
	  }

	  /**
	   * Once a waypoint's name differs from its default, it is marked as user named. From then on,
	   * deleting other waypoints no longer renames it.
	   */
	  protected void updateOriginalName(int _idx, String _selWptDefaultName) {
		if (!myWpt.get(_idx).getName().contentEquals(_selWptDefaultName))
			myWpt.get(_idx).setOriginalName(false);
	  }

}
