package com.meldavia.thefasttrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.meldavia.util.Log;
import java.util.ArrayList;
import java.util.List;

public class TheFastTrackActivity extends MapActivity implements Runnable {
	//Current application state
	public int appState = 0;
	//A boolean used to track the user state based on previous dialog response 
	boolean previousDecision = true;
	//position if the selected option from a dialog
	int opcSelect = 0;
	int opcSelWindDir = 0;
	//position of a waypoint in the waypoint list
	int wptNumber = -1;
	//position of the wpts from a dialog
	int[] dialogWptNumber;
	//Waypoints checked in the start line dialog
	SparseBooleanArray checked;
	//Button Bar
	protected RelativeLayout cronoButtonBar;
	//Context
	private Context myContext;
	//Wind status indicator
	public ImageView buttonWindStatus;
	///////////////////////////////
	//The main view object
	public TheFastTrackView myView;
	//Dialog object
	public DialogManager myDialogManager;
	//Navigation calculations
	private TheFastTrackCalculations myCalcs = new TheFastTrackCalculations();
	//The boat
	protected Boat myBoat = new Boat(1.0, 1.0, 0.0F, 0.0F);
	//Waypoints
	List<Waypoint> myWpt = new ArrayList<Waypoint>();
	//Legs
	List<Leg> myLegList = new ArrayList<Leg>();
	//Track manager
	public TrackManager mTrackMgr = new TrackManager(true);
	//Route manager
	RouteManager mRouteMgr = new RouteManager(null);
	//Start line
	StartLine myStartLine = null;
	
	////////////////////////////////////////
	//////Handle Select Waypoint Menu Dialog
	public void handleSelDestDialog(int _opcSelect) {
		switch (_opcSelect) {
			case 0: {
					// A start line needs at least two waypoints; with fewer, no dialog is shown.
					if (validateWpts(getApplicationContext(),2)) {
					
					//Get the list of waypoints
					List<Boolean> statesList = new ArrayList<Boolean>();
					List<String> listWptTitles	= new ArrayList<String>();
					for (int i=0;i<myWpt.size();i++) {
						listWptTitles.add(myWpt.get(i).getName());	
						statesList.add(false);
					}
					CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
					boolean[] states = new boolean[statesList.size()];
					for (int i=0;i<statesList.size();i++){
						if (statesList.get(i)) {			
							states[i] = true;
						    
						}
						else
							states[i] = false;
					}
						
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.tt_def_start_line));
					builder.setMultiChoiceItems(items,states,new DialogInterface.OnMultiChoiceClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int item,boolean state) {
						}
					});
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
					@Override
					public void onClick(DialogInterface dialog, int id) {
							// The checked positions are read from the dialog's own list view
							// because the multi-choice listener above stores nothing; the states
							// array only seeds every item as unchecked.
							checked = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
							
							// Only a start line that passes validation moves the app into state 2,
							// which the Wpt-Start and Start-Wpt wind options require; an active
							// route is stopped first so both are never running together.
							if (validateTTLWpts()) {
								if (mRouteMgr.isRouteActive())
									mRouteMgr.stopRoute();
								if (getWindowIndex()==0)
									cronoButtonBar.setVisibility(View.VISIBLE);
								appState = 2;
								simpleStateMachine(8);
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_ttl_ok), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), 
										getResources().getString(R.string.st_ttl_ko), 
										Toast.LENGTH_LONG).show();
								
							}
							// Runs on both outcomes, so the button bar is hidden whether or not
							// the start line was accepted.
							hideButtonBar();
						}
					});
					
					builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){				
					@Override
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					}
			}
		break;
		
		case 1:
			// Going to a previous waypoint needs at least one waypoint and ends any active route
			// before the picker opens.
			if (validateWpts(getApplicationContext(),1))	{
				if (mRouteMgr.isRouteActive()) 				
					mRouteMgr.stopRoute();
				optPrevWpt();
			}
		break;
		
		case 2:
			if (mRouteMgr.isRouteActive()) {
				Toast.makeText(getApplicationContext(), R.string.st_already_started, Toast.LENGTH_SHORT).show();
			} else if (mRouteMgr.size() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.st_create_route_first, Toast.LENGTH_SHORT).show();	
			} else {
				startRoute();
			}
		break;
		
		case 3:
			simpleStateMachine(7);
		if (getWindowIndex()==0)
			cronoButtonBar.setVisibility(View.INVISIBLE);
		break;
		
		default : break;
		}	
	}
	
	public void handleNewDestDialog() {
		// Acts only when wptNumber points inside the waypoint list; the initial -1 or a stale
		// index after the list shrinks is ignored.
		if ((wptNumber>=0)&&(wptNumber<myWpt.size())) {
			hideButtonBar();
			simpleStateMachine(6);
			
		} 

	}
	
	public void handleSelWindDirDialog(int _optSelect) {
		
		switch (_optSelect) {
		case 0: 
			//Bearing
			LayoutInflater factory = LayoutInflater.from(myContext);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_wind_dir, null);
            AlertDialog.Builder alert  = new AlertDialog.Builder(myContext)
                .setTitle(R.string.tt_opt_wind_bearing)
                .setView(textEntryView);
                
			EditText etBearing = (EditText) textEntryView.findViewById(R.id.et_bearing);
			etBearing.setText(String.valueOf((myBoat.getWindDir() >= 0) ?(int) myBoat.getWindDir() : 0));
			alert.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etBearing = (EditText) textEntryView.findViewById(R.id.et_bearing);
						try {
							// The typed bearing is wrapped with % 360, so 370 becomes 10; a
							// negative entry stays negative, e.g. -30 stays -30.
							myBoat.setWindDir((float)((Float.valueOf(etBearing.getText().toString()))% 360.0F), false);
						} catch (Exception e) {
				    		// Input that does not parse as a number stores -1, the same value used
				    		// below for "no manual wind"; the field on open shows 0 for any
				    		// negative direction.
				    		myBoat.setWindDir(-1, false);
							e.printStackTrace();
						}
						// The toast echoes the raw text plus the degree sign, so it shows the
						// typed value, not the wrapped one.
						String value = etBearing.getText().toString().trim() + (char) 0x00BA;
				    	Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
					}
				});
			alert.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				});
			alert.show();
		break;
			
		case 1:
			// Automatic wind is switched on by storing -1 with the auto flag; calling it again
			// only reports that it is already active.
			if (myBoat.isWindDirAuto()) {
				//Tell user that this option has been called before 
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_already_cancel_wind), Toast.LENGTH_SHORT).show();
			} else {
				myBoat.setWindDir(-1, true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_cancel_wind), Toast.LENGTH_SHORT).show();
				buttonWindStatus.setVisibility(View.INVISIBLE);
		}
		break;

		case 2:
			//Boat-Wpt
			if (validateWpts(getApplicationContext(),1))
				selWptDialog(getResources().getString(R.string.tt_opt_boat_wpt),_optSelect,1,0);
		break;
		case 3:
			//Wpt-Boat
			if (validateWpts(getApplicationContext(),1))
				selWptDialog(getResources().getString(R.string.tt_opt_wpt_boat),_optSelect,1,0);
		break;
		case 4:
			//Wpt1-Wpt2
			if (validateWpts(getApplicationContext(),2))
				selWptDialog(getResources().getString(R.string.tt_opt_wpt1_wpt2_1),_optSelect,2,0);
		break;		
		case 5:
			//Wpt-Start
			if (validateWpts(getApplicationContext(),3)) {
				if (appState != 2) {
					Toast.makeText(getApplicationContext(), "Define Start Line first", Toast.LENGTH_SHORT).show();
				} else {
					selWptDialog(getResources().getString(R.string.tt_opt_wpt_start),_optSelect,1,0);
				}
			}
		break;
		case 6:
			//Start-Wpt
			if (validateWpts(getApplicationContext(),3)) {
				if (appState != 2) {
					Toast.makeText(getApplicationContext(), "Define Start Line first", Toast.LENGTH_SHORT).show();
				} else {
					selWptDialog(getResources().getString(R.string.tt_opt_start_wpt),_optSelect,1,0);
				}
			}	
		break;

		default: break;
		}
	}
	
	/**
	 * Shows the different waypoint options available
	 * @param _title Dialog title
	 * @param _optSelect Option selected
	 * @param _numWpt Number of Waypoints
	 * @param _curPosWpt Waypoints list position
	  * 
	 */	
	public void selWptDialog(String _title,final int _optSelect, final int _numWpt,final int _curPosWpt) {
		final int numWpt = _numWpt;
		final int curPosWpt = _curPosWpt;
		//Get the list of waypoints
		List<String> listWptTitles	= new ArrayList<String>();
		for (int i=0;i<myWpt.size();i++)
			listWptTitles.add(myWpt.get(i).getName());	
		
		CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(myContext)
		   		.setTitle(_title)
		   		.setSingleChoiceItems(items, curPosWpt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					// Stores the choice for the current step: index 0 is the first waypoint, index
					// 1 the second. Nothing is stored if the user accepts without touching the
					// list.
					dialogWptNumber[curPosWpt] = whichButton;
                }
			});
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        @Override
            public void onClick(DialogInterface dialog, int id) {
        	// First step of a two-waypoint choice: open the same dialog again for the second
        	// waypoint at position 1 instead of computing yet.
        	if ((curPosWpt == 0)&&(numWpt > 1)){
        		selWptDialog(getResources().getString(R.string.tt_opt_wpt1_wpt2_2),_optSelect,2,1);
        		Toast.makeText(getApplicationContext(), myWpt.get(dialogWptNumber[0]).getName(), Toast.LENGTH_SHORT).show();
        	} else {	
        		// Last step: the wind direction is computed from both stored indices, then they
        		// are reset to 0 and 1 as the defaults for the next choice.
        		myBoat.setWindDir(myCalcs.calculateWindDir(_optSelect,myBoat,myWpt,dialogWptNumber[0],dialogWptNumber[1],myStartLine), false);
        		Toast.makeText(getApplicationContext(), myWpt.get(dialogWptNumber[curPosWpt]).getName(), Toast.LENGTH_SHORT).show();
        		dialogWptNumber[0] = 0;
        		dialogWptNumber[1] = 1;
        	}
        }	
        });
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		@Override
        public void onClick(DialogInterface dialog, int id) {
        	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
        	// Cancel marks both slots as -1; a later OK that runs before a new selection would
        	// index the list with that value.
        	dialogWptNumber[0] = -1;
    		dialogWptNumber[1] = -1;
            dialog.cancel();
            }
        });
        
		alert.show();								
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch(id) {
	    case 0:
	    	AlertDialog dialog0 = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.tt_select_wpt))
                .setSingleChoiceItems(R.array.array_coord_selec, 0, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// The selection is kept in a field because the OK handler only receives
                		// the button id, not the checked row.
                		opcSelect = whichButton;
                	}
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
             
                		handleWptDialog(opcSelect);
                		hideButtonBar();
                	}
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
    
                	}
                }).create();
                dialog = dialog0;
                break;
	    case 3:
		AlertDialog dialog3 = new AlertDialog.Builder(this)
			 .setTitle(getResources().getString(R.string.tt_new_dest))
			 .setPositiveButton(getResources().getString(R.string.bt_yes), 
					new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
						handleNewDestDialog();
				 	}
				 })
			//Remember that the user declined
			.setNegativeButton(getResources().getString(R.string.bt_no), 
					new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
				 		// Remembers the refusal so later code can skip asking again.
				 		previousDecision = false;
            	 }
             }).create();
             dialog = dialog3;
             break;
	    case 4:
	    	LayoutInflater factory = LayoutInflater.from(myContext);
            final View view = factory.inflate(R.layout.alert_dialog_save, null);
            AlertDialog.Builder alert	= new AlertDialog.Builder(myContext)
                   	.setTitle(R.string.tt_save_navigation)
                   	.setView(view);
        	EditText etFileName = (EditText)view.findViewById(R.id.etFileName);
        	// The file name field is filled with the current time from milisToDate as a default.
        	etFileName.setText(myView.milisToDate(System.currentTimeMillis(),0));
        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int whichButton) {
        			saveFile(view);
        		}
        	});		
        	alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int whichButton) {
        			//Do nothing
        		}
        	});		
        	dialog = alert.create();	
            break;
	    case 5:
		     List<String> listWptTitles	= new ArrayList<String>();
		    	for (int i=0;i<myWpt.size();i++)
		    		listWptTitles.add(myWpt.get(i).getName());	
		    	CharSequence[] items = listWptTitles.toArray(new String[listWptTitles.size()]);
		    	AlertDialog.Builder alertPrevWpt= new AlertDialog.Builder(myContext)
		   			.setTitle(R.string.tt_wpt_number)
                	.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                			// wptNumber stays -1 until a row is tapped, so OK without a tap passes
                			// -1 to myWpt.get.
                			wptNumber = whichButton;
                		}
		    	});
		    	
		    	alertPrevWpt.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
				@Override
				public void onClick(DialogInterface dialog, int id) {
			    	 Log.d("FT",String.valueOf(wptNumber));
            		Toast.makeText(getApplicationContext(), myWpt.get(wptNumber).getName(), Toast.LENGTH_SHORT).show();
            		simpleStateMachine(6);
				}
				});
				alertPrevWpt.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
		        	Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
				}
				});
		        dialog = alertPrevWpt.create();	
		        break;
	    case 6:
	    	LayoutInflater factoryDlt = LayoutInflater.from(myContext);
           final View viewDlt = factoryDlt.inflate(R.layout.alert_dialog_delete, null);
           AlertDialog.Builder alertDlt	= new AlertDialog.Builder(myContext)
                  	.setTitle(R.string.tt_save_navigation)
                  	.setView(viewDlt);
       	alertDlt.setPositiveButton("OK", new DialogInterface.OnClickListener(){
       		@Override
               public void onClick(DialogInterface dialog, int whichButton) {
       			deleteElements(viewDlt);
       		}
       	});		
       	alertDlt.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
       		@Override
               public void onClick(DialogInterface dialog, int whichButton) {
       			//Do nothing
       		}
       	});		
       	dialog = alertDlt.create();	
           break;
	    case 7: 
	    	AlertDialog dialog7 = new AlertDialog.Builder(this)
	                .setTitle(getResources().getString(R.string.tt_select_wind_dir))
	                .setSingleChoiceItems(R.array.array_selec_wind_dir, 0, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                			opcSelWindDir = whichButton;             		
	            		}
	            })
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
		            	 handleSelWindDirDialog(opcSelWindDir);
		            	 hideButtonBar();
                	}
	            })
	            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		   }
	            }).create();
	            dialog = dialog7;
	            break;
	        default: break;

	    }
		return dialog;
	}	// Dialog onCreate
	
	//Navigation Settings Save Dialog
	public void saveFile (View view) {
		CheckBox cbWpt = (CheckBox)view.findViewById(R.id.cbWpt);
		CheckBox cbLeg = (CheckBox)view.findViewById(R.id.cbLeg);
		CheckBox cbTrk = (CheckBox)view.findViewById(R.id.cbTrk);
		CheckBox cbRte = (CheckBox)view.findViewById(R.id.cbRte);
		EditText etFileName = (EditText)view.findViewById(R.id.etFileName);
		// Order of flags is waypoints, legs, track, route, matching the lists passed to saveFile.
		Boolean[] contents = {false,false,false,false};
	    if (cbWpt.isChecked()) 
	        contents[0] = true;
	    if (cbLeg.isChecked()) 
	        contents[1] = true;
	    if (cbTrk.isChecked()) 
	        contents[2] = true;
	    if (cbRte.isChecked()) 
	        contents[3] = true;
		FileManager myFM = new FileManager(myContext,etFileName.getText().toString(),myView);
		myFM.saveFile(myWpt, myLegList, mTrackMgr.getMyTrkPtList(), mRouteMgr.wptList, contents,false);
	}
	
	/**
	 * Shows the waypoint deletion dialog if waypoints have been loaded.
	 */
	 public void deleteWpts() {
		//Check if Waypoints have been previously loaded to the waypoints list
			if (validateWpts(getApplicationContext(),1)) {
				// Checks there is at least one waypoint before opening dialog 107 through the
				// dialog manager.
				myDialogManager.showDialog(107);
			}
	}
	
	//Delete from memory Wpts, Legs, Trk and Rte
	public void deleteElements (View view) {
		CheckBox cbWpt = (CheckBox)view.findViewById(R.id.cbWpt);
		CheckBox cbLeg = (CheckBox)view.findViewById(R.id.cbLeg);
		CheckBox cbTrk = (CheckBox)view.findViewById(R.id.cbTrk);
		CheckBox cbRte = (CheckBox)view.findViewById(R.id.cbRte);
		//Delete Legs
		if (cbLeg.isChecked()) {
			// Legs are deleted first through state 4, before waypoints may be removed.
			simpleStateMachine(4);
		}
		//Delete an entire Track from the current TrkPtList
		if (cbTrk.isChecked()) {
			mTrackMgr.deleteTrack();
			// After the track is deleted the track point index is reset to 0.
			setTrkPtListIndex(0);
		}	
		//Delete Waypoints
		if (cbWpt.isChecked()) {
			deleteWpts();
		}
		if (cbRte.isChecked()) {
			mRouteMgr.deleteRoute();
		}
		//Reset checkboxes 
		cbLeg.setChecked(false);
		cbTrk.setChecked(false);
		cbWpt.setChecked(false);
		cbRte.setChecked(false);
		
	}
	
	public void displayView (View activateView)
	{
		// Only a GONE view is shown and animated; a view that is INVISIBLE or already VISIBLE is
		// left as it is.
		if (activateView.getVisibility()==View.GONE)
		{
			activateView.setVisibility(View.VISIBLE);
			Animation fadeInFromTopAnimation = AnimationUtils.loadAnimation(myContext.getApplicationContext(), R.anim.fade_in_top);
			fadeInFromTopAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			@Override
			public void onAnimationEnd(Animation anim) {
			}	
			});
			activateView.startAnimation(fadeInFromTopAnimation);
		}
		
	}
		
}
