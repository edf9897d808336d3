/*
 * Builds and shows the activity's modal dialogs for waypoints, tracks, routes, map sources,
 * indicator choices, chart calibration, statistics and start or exit messages, and turns the
 * user's choices into calls on the activity. The showDialog overloads switch on a dialog id, fill
 * an AlertDialog.Builder and show it. Their OK listeners either act on the activity directly or
 * pass a list position to a handle method, which often opens a follow-up dialog through showDialog
 * again. Single-choice lists share the itemSelected field, written by each tap and read by OK.
 * popUpWindow keeps the latest long-press dialog so that its buttons can close it.
 */
package com.meldavia.thefasttrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavia.custommap.Calibration;
import com.meldavia.custommap.ChartPoint;
import com.meldavia.downloadmap.MapExplorer;
import com.meldavia.linechart.LineChartAlert;
import com.meldavia.thefasttrack.tutorial.Tutorial;
import com.meldavia.util.Connectivity;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;
import com.meldavia.weather.WeatherManager;
import com.meldavia.weather.WeatherManagerOpenWeather;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activity, whose fields and methods every dialog reads, changes and calls, and a
 * separate context used to build views, strings and toasts. Results never come back as return
 * values: they are written onto the activity or its managers.
 */
public class DialogManager {

	/**
	 * handleAdminRte compares the chosen route list position against these values, so their order
	 * must follow the entries of the route administration arrays picked in the DIALOG_ADMIN_RTE
	 * case.
	 */
	public final static int RTE_CREATE = 0;
	public final static int RTE_LOAD 	= 1;
	public final static int RTE_SAVE	= 2;
	public final static int RTE_STATS	= 3;
	public final static int RTE_START 	= 4;
	public final static int RTE_COLOR 	= 5;
	public final static int RTE_DELETE = 6;
	public final static int RTE_NEXT 	= 7;
	public final static int RTE_PREV	= 8;
	public final static int RTE_STOP 	= 9;
			
	/**
	 * Activity whose public lists, managers and preference holder the dialogs below read and
	 * change directly.
	 */
	TheFastTrackActivity TFT;
	Context parentContext;
	/**
	 * Holds the dialog returned by show() in showDialogLongClick and
	 * showDialogLongClickCalibration. Their button listeners call cancel() on it, so it must point
	 * at the dialog on screen; each new long-press dialog replaces it.
	 */
	AlertDialog popUpWindow;
	
	/**
	 * One field serves every single-choice list: tap listeners write the tapped position and OK
	 * listeners read it later. Each showDialog overload resets it to 0, so OK without a tap acts
	 * on position 0 unless a case sets another start value.
	 */
	int itemSelected=0;
	/**
	 * Index of the loaded track chosen for statistics, color or removal; written by the
	 * loaded-track handlers and by setSelectedTrack.
	 */
	int selectedTrack=0;
	
	public DialogManager(TheFastTrackActivity _TFT, Context _context)
	{
		TFT = _TFT;
		parentContext = _context;
	}
	
	public void setSelectedTrack(int selectedTrack) {
		this.selectedTrack = selectedTrack;
	}

	/**
	 * Builds the dialog for one id and shows it at once; an id matched by no case still reaches
	 * show() with an empty builder. Most OK listeners call back into the activity, or into a
	 * handle method that may reopen this method with a follow-up id.
	 */
	public Dialog showDialog(final int id)
	{
	    AlertDialog.Builder alertDlgBldr 	= new AlertDialog.Builder(parentContext);
	    LayoutInflater factory 				= LayoutInflater.from(parentContext);
	    
	    itemSelected = 0;
	    switch (id)
	    {
	    	case Constants.DIALOG_ADMIN_WPT: //Waypoint administration
		    	// Create an anonymous class to act as a button click listener
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_admin_wpt));
			    // The list opens with row 0 checked, and the listener only fires on a tap, so OK
			    // without a tap sends the 0 set above to handleAdminWpt, matching the row shown as
			    // checked.
			    alertDlgBldr.setSingleChoiceItems(R.array.array_admin_wpt, 0, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				});
			   
					
			   alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// handleAdminWpt maps positions 0 to 4 to load, save, rename, delete and
		            	// modify.
		            	handleAdminWpt(itemSelected);
		            }
		           });
			   
			   alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            		dialogCancelMsg();
		            }
			    });			    
			    break;

	    	case Constants.DIALOG_SAVE_WPT: //Save waypoints
			    View content = factory.inflate(R.layout.alert_dialog_save_wpt, null);
			    alertDlgBldr.setTitle(R.string.tt_save_wpt).setView(content);

			    // The suggested file name is the WPTS_ prefix plus milisToDate of the current time
			    // with format 0; the user may edit it before pressing OK.
			    final EditText etFileName = (EditText) content.findViewById(R.id.etFileName);
			    etFileName.setText("WPTS_"+TFT.myView.milisToDate(System.currentTimeMillis(),0));

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	FileManager myFM = new FileManager(parentContext, etFileName.getText().toString(),TFT.myView);
		            	// Only the first of the four content flags is set. DIALOG_SAVE_TRK makes
		            	// the same saveFile call with only the third flag set, so the flag array
		            	// alone tells the two saves apart.
		            	Boolean[] contents={true, false, false, false};
		            	myFM.saveFile(TFT.myWpt,TFT.myLegList, TFT.mTrackMgr.getMyTrkPtList(), TFT.mRouteMgr.wptList, contents, false);
		            	TFT.hideButtonBar();
		            }
			    });

			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
			    });


			    break;
			    
	    	case Constants.DIALOG_RENAME_WPT: //Rename waypoints
	    		// Get layout file
	    		LinearLayout alertLayout;
	    		// One EditText per waypoint is added in list order and also kept in listWptNames,
	    		// so entry i of that list always belongs to waypoint i.
	    		ScrollView scrollView = (ScrollView) factory.inflate(R.layout.wpt_rename_scroll, null);
	    		alertLayout = (LinearLayout) scrollView.findViewById(R.id.renameWptLayout);
	    		
	    		final List<EditText> listWptNames = new ArrayList<EditText>();
				alertLayout.setOrientation(LinearLayout.VERTICAL);
				alertLayout.setVerticalScrollBarEnabled(true);
				
				alertLayout.setOrientation(LinearLayout.VERTICAL);
				alertLayout.setVerticalScrollBarEnabled(true);
				
				for(int i=0; i<TFT.myWpt.size(); i++) {

					EditText curET=new EditText(parentContext);
					curET.setText(TFT.myWpt.get(i).getName());
						listWptNames.add(curET);
					alertLayout.addView(curET);
				}
				
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_rename_wpt));
				alertDlgBldr.setView(scrollView);
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// The loop indexes listWptNames with waypoint positions. This requires the
		            	// waypoint list to have the same size as when the dialog was built.
		            	for(int i=0; i < TFT.myWpt.size();i++)
		            	{
		            		// A waypoint is renamed and marked as no longer carrying its original
		            		// name only when the text really differs; untouched rows keep their
		            		// flag.
		            		if(TFT.myWpt.get(i).getName().compareTo(listWptNames.get(i).getText().toString())!=0)
		            		{
			            		TFT.myWpt.get(i).setName(listWptNames.get(i).getText().toString());
			            		TFT.myWpt.get(i).setOriginalName(false);
		            		}
		            	}
		            	// The map overlay is rebuilt from the whole waypoint list so the new
		            	// labels appear.
		            	TFT.myView.updateWptItimizedOverlay(TFT.myWpt);
		            	TFT.hideButtonBar();
		            }
				});
				alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							dialogCancelMsg();
					}
		         });		    	

				break;

	    	case Constants.DIALOG_MODIFY_WPT: //Ask for the waypoint to modify
				   // Waypoint names become the list items, so list position i equals index i in
				   // myWpt.
				   List<String> listWptTitles 	= new ArrayList<String>();
				   for(int i=0; i < TFT.myWpt.size();i++)
				   {
					   listWptTitles.add(TFT.myWpt.get(i).getName());
				   }
				   CharSequence items[] =listWptTitles.toArray(new String[listWptTitles.size()]);
				   // No row is checked and itemSelected starts at -1, so OK without a tap is
				   // caught in the listener and falls back to the first waypoint.
				   itemSelected=-1;
				   
				   alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_mod_wpt_number));

				   // Create an anonymous class to act as a button click listener
				   alertDlgBldr.setSingleChoiceItems(items,-1, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
					        itemSelected = whichButton;
					   }
				   });
				   alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
						     if (itemSelected < 0)
					           	{ itemSelected =0 ; }
					        // With an empty waypoint list even index 0 fails this test, so no
					        // editor opens.
					        if(itemSelected<TFT.myWpt.size())
					        {
					        	// Coordinates entry dialog depending on the degree format preference
					        	switch(TFT.getPreferenceDegreeType()){
					        	// The three-argument showDialog builds the editor for the stored
					        	// degree format. A preference value matching none of these cases
					        	// opens nothing.
					        	case Constants.FMT_DECIMAL_DEGREES:
			    	    			TFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_DEGREES,TFT.myWpt.get(itemSelected),itemSelected);
					        		break;
					        	case Constants.FMT_DECIMAL_MINUTES:
			    	    			TFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_MINUTES,TFT.myWpt.get(itemSelected),itemSelected);
					        		break;
					        	case Constants.FMT_DECIMAL_MINUTES_SECONDS:
			    	    			TFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_COMPLETE,TFT.myWpt.get(itemSelected),itemSelected);
					        		break;
					        	}
					        }
				       }
				   });
				   alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            		dialogCancelMsg();
			            }
				   });

	    		
	    		break;
	    		

	    	case Constants.DIALOG_MENU_WPT: //Select the way to create a new waypoint
	    		// Layout: an editable name box sits above a list of creation methods, and the name
	    		// is prefilled from the activity's default waypoint name.
	    		ScrollView newWptScrollView = (ScrollView) factory.inflate(R.layout.general_scroll, null);
	    		LinearLayout newWptAlertLayout = (LinearLayout) newWptScrollView.findViewById(R.id.generalLayout);
	    		
	    		// add waypoint name EditText
	    		final EditText newWptName 	= new EditText(parentContext);
	    		String wptName 			= TFT.selWptDefaultName;

				newWptAlertLayout.setOrientation(LinearLayout.VERTICAL);
				newWptAlertLayout.setVerticalScrollBarEnabled(true);
	    		newWptName.setText(wptName);
				newWptAlertLayout.addView(newWptName);

	    		alertDlgBldr.setView(newWptScrollView);			

	    		alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_select_wpt));
				// No row is shown checked, but itemSelected is still 0 from the reset at the top.
				// OK without a tap therefore sends 0 to handleWptDialog, while opcSelect is only
				// updated by a tap.
				alertDlgBldr.setSingleChoiceItems(R.array.array_coord_selec, -1, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
					        itemSelected = whichButton;
					        TFT.opcSelect = itemSelected;
					        
				    }
				});
				
			   
					
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
			            // The edited name is written to the activity before handleWptDialog runs,
			            // so that call sees it.
			            TFT.selWptName = newWptName.getText().toString();
		            	TFT.handleWptDialog(itemSelected);
		            	TFT.hideButtonBar();
		            } 
			   });
			   
			   alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
			    });
				break;

	    	case Constants.DIALOG_DELETE_WPT_LIST: //Delete waypoints
	    		// As in the rename dialog, one CheckBox per waypoint is kept in listWptDltLst at
	    		// the waypoint's own index.
	    		View scrollViewDltLst = factory.inflate(R.layout.wpt_delete_scroll, null);
	    		LinearLayout alertLayoutDltLst = (LinearLayout) scrollViewDltLst.findViewById(R.id.renameWptLayout);
	    		
	    		final List<CheckBox> listWptDltLst = new ArrayList<CheckBox>();
	    		alertLayoutDltLst.setOrientation(LinearLayout.VERTICAL);
	    		alertLayoutDltLst.setVerticalScrollBarEnabled(true);

				final CheckBox userCheckDltLst 	= (CheckBox)scrollViewDltLst.findViewById(R.id.cbDeleteAll);
				// The delete-all box copies its state to every row checkbox; clearing it clears
				// all rows, including those ticked one by one.
				userCheckDltLst.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				    	for(int i=0; i<TFT.myWpt.size();i++){
							listWptDltLst.get(i).setChecked(isChecked);
				    	}		        		

				    }
				});
	    		
				alertLayoutDltLst.setOrientation(LinearLayout.VERTICAL);
				alertLayoutDltLst.setVerticalScrollBarEnabled(true);
				
				for(int i=0; i<TFT.myWpt.size(); i++) {

					CheckBox curCB = new CheckBox(parentContext);
					curCB.setText(TFT.myWpt.get(i).getName());
					listWptDltLst.add(curCB);
					alertLayoutDltLst.addView(curCB);
				}
				
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_delete_wpt));
				alertDlgBldr.setView(scrollViewDltLst);
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Marks are collected by waypoint position, so key i set to true means
		            	// waypoint i is to be deleted.
		            	SparseBooleanArray mChecked = new SparseBooleanArray(TFT.getWptListSize());
		            	for(int i=0; i<TFT.getWptListSize();i++){
		            		mChecked.put(i, listWptDltLst.get(i).isChecked());
		            	}
		            	// The marks are stored on the activity before WPT_DELETED_EV is raised, so
		            	// they are in place when the state machine handles the event.
		            	TFT.setChecked(mChecked);
		            	TFT.simpleStateMachine(TheFastTrackActivity.WPT_DELETED_EV);	
		            	TFT.hideButtonBar();
		            }
				   });
				alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
				   });
				break;
									
	    	case Constants.DIALOG_GRL_ADMIN: //General administration
		    	// handleGrlAdmin takes position 0 to save and 1 to delete the navigation. The
		    	// first row starts checked, matching the reset value.
		    	alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_admin))
	        
     
		    	// Add the buttons
		        .setSingleChoiceItems(R.array.array_mgm_selec, 0, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                
				        itemSelected = whichButton;
				    }
				})

		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handleGrlAdmin(itemSelected);
		                }
		       })
		        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });
		    	break;

	    	case Constants.DIALOG_GRL_SAVE: //Save navigation
			    View viewGrSv = factory.inflate(R.layout.alert_dialog_save, null);
			    alertDlgBldr.setTitle(R.string.tt_save_navigation).setView(viewGrSv);

			    final EditText etFileNameGrSv = (EditText) viewGrSv.findViewById(R.id.etFileName);
			    // The default name is just the formatted current time, without the prefixes used
			    // by the waypoint, track and route saves.
			    etFileNameGrSv.setText(TFT.myView.milisToDate(System.currentTimeMillis(),0));

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// The whole inflated view goes to the activity, which reads the name and
		            	// any options from it itself.
		            	TFT.saveFile(viewGrSv);
		            	TFT.hideButtonBar();
		            }
			    });

			    // Cancel here closes without the cancel toast.
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
			    });
		    	break;
		    
	    	case Constants.DIALOG_GRL_DELETE: //Delete navigation
			    final View viewDlt = factory.inflate(R.layout.alert_dialog_delete, null);
			    alertDlgBldr.setTitle(R.string.tt_delete_navigation).setView(viewDlt);

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// As with saving, the activity reads what to delete from the inflated
		            	// view.
		            	TFT.deleteElements(viewDlt);
		            	TFT.hideButtonBar();
		            }
			    });
	
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
			    });
			    break;
		    	
	    	case Constants.DIALOG_AUTOLOAD_TRK: //Recovered track
	            // Shown for a recovered track. OK keeps it, while the drop button clears the
	            // track, resets the point index to 0 and clears the maximum speed.
	            alertDlgBldr.setMessage(parentContext.getResources().getString(R.string.tt_recovered_trk))
			    	
		    	.setPositiveButton(parentContext.getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    	        	}
		    	        	})

		    	.setNegativeButton(parentContext.getResources().getString(R.string.mn_droptrack), new AlertDialog.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		TFT.mTrackMgr.deleteTrack();
						TFT.setTrkPtListIndex(0);
						TFT.myBoat.setMaxSpeed(0); //Reset Max Speed (destroyed as well when drop)			    		
			    		TFT.hideButtonBar();
			    	}
				});
	            
			    break;
		    			    			    
	    	case Constants.DIALOG_ADMIN_TRK: //Current track administration
		    	// handleAdminTrk maps positions 0 to 4 to save, delete, statistics, color and
		    	// share; row 0 starts checked.
		    	alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_admin_trk_v2))
	        
		    	// Add the buttons
		        .setSingleChoiceItems(R.array.array_admin_current_track, 0, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	itemSelected = whichButton;
		    }
		})

		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handleAdminTrk(itemSelected);
		                }
		       })
		        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });
		    	break;
	    	case Constants.DIALOG_SAVE_TRK: //Save track
			    View viewSvTrk = factory.inflate(R.layout.alert_dialog_save_wpt, null);
			    alertDlgBldr.setTitle(R.string.tt_save_trk).setView(viewSvTrk);

			    final EditText etFileNameSvTrk = (EditText) viewSvTrk.findViewById(R.id.etFileName);
			    // Track files get the TRK_ prefix in front of the same date text.
			    etFileNameSvTrk.setText("TRK_"+TFT.myView.milisToDate(System.currentTimeMillis(),0));

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	FileManager myFM = new FileManager(parentContext, etFileNameSvTrk.getText().toString(),TFT.myView);
		            	Boolean[] contents={false, false, true, false};
		            	myFM.saveFile(TFT.myWpt,TFT.myLegList, TFT.mTrackMgr.getMyTrkPtList(), TFT.mRouteMgr.wptList, contents, false);
		            	TFT.hideButtonBar();
		            }
			    });

			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
	            });
	            break;
	            
	    	case Constants.DIALOG_EMPTY_TRK: //Empty track
	    		alertDlgBldr.setTitle(R.string.tt_empty_track);
	    		alertDlgBldr.setMessage(R.string.st_empty_track);
	    		alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				// OK discards the empty track with the same three steps as the drop button
	    				// of DIALOG_AUTOLOAD_TRK.
	    				TFT.mTrackMgr.deleteTrack();
	    				TFT.setTrkPtListIndex(0);
	    				TFT.myBoat.setMaxSpeed(0); //Reset Max Speed (destroyed as well when drop)
	    			}
	    		});
	    		alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				dialogCancelMsg();
	    			}
	    		});
		    		break;
		    	
	    	case Constants.DIALOG_ADMIN_LOADED_TRK: //Loaded tracks administration
		    	alertDlgBldr.setTitle(TFT.getResources().getString(R.string.tt_admin_loaded_trk_v2));

				// Add the buttons
		    	// Create an anonymous class to act as a button click listener
			    alertDlgBldr.setSingleChoiceItems(TFT.mLoadedTracksMgr.size()>0?R.array.array_admin_loaded_track_full:R.array.array_admin_loaded_track_short, 0, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				});
				
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	handleAdminLoadedTrk(itemSelected);
		                }
			    });
				
				   alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
				});
				break;
			
	    	case Constants.DIALOG_KPI_SELECT: //Dashboard indicators
	    		View viewKPI = factory.inflate(R.layout.kpi_selector,null);
	    		final Spinner spKPI1 = (Spinner) viewKPI.findViewById(R.id.spKPI1);
	    		final Spinner spKPI2 = (Spinner) viewKPI.findViewById(R.id.spKPI2);
	    		final Spinner spKPI3 = (Spinner) viewKPI.findViewById(R.id.spKPI3);
	    		final Spinner spKPI4 = (Spinner) viewKPI.findViewById(R.id.spKPI4);
	    		final Spinner spKPI5 = (Spinner) viewKPI.findViewById(R.id.spKPI5);
	    		
				// Two resource tables translate between stored indicator types and spinner rows:
				// engToForeign[type] gives the row to show, and foreginToEng[row] gives the type
				// to store. For example, if KPISelected[0] is 7 and engToForeign[7] is 3, spinner
				// 1 opens on row 3, and keeping row 3 stores foreginToEng[3] back.
				final int[] foreginToEng = parentContext.getResources().getIntArray(R.array.valuesKPITypes);
				final int[] engToForeign = parentContext.getResources().getIntArray(R.array.engToForeign);
				int spinnerArrVal1=engToForeign[TFT.KPISelected[0]];
				int spinnerArrVal2=engToForeign[TFT.KPISelected[1]];
				int spinnerArrVal3=engToForeign[TFT.KPISelected[2]];
				int spinnerArrVal4=engToForeign[TFT.KPISelected[3]];
				
				final CheckBox cbChronoAll = (CheckBox)viewKPI.findViewById(R.id.cbChronoAll);
				int spinnerArrVal5 = 0;
				// Only the fifth value is checked against the table length; when it lies outside,
				// that spinner starts on row 0.
				if(TFT.KPISelected[4]<engToForeign.length) {
					spinnerArrVal5=  engToForeign[TFT.KPISelected[4]];
					}
				
				// setChecked runs before the listener below is attached, so it cannot disable the
				// spinner by itself. The explicit setEnabled keeps the fifth spinner off while the
				// chronometer shows.
				if(TFT.mSharedPreferenceManager.chronoVisible) {
					cbChronoAll.setChecked(true);
					spKPI5.setEnabled(false);
				}
				
				// The fifth spinner is enabled exactly when the chronometer box is unchecked.
				cbChronoAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if(isChecked)
						spKPI5.setEnabled(false);
					else
						spKPI5.setEnabled(true);
				}}); 
				
				spKPI1.setSelection(spinnerArrVal1);
				spKPI2.setSelection(spinnerArrVal2);
				spKPI3.setSelection(spinnerArrVal3);
				spKPI4.setSelection(spinnerArrVal4);
				spKPI5.setSelection(spinnerArrVal5);
	
				final CheckBox cbNightMode = (CheckBox)viewKPI.findViewById(R.id.cbNightMode);
				
				//DEBUG - ocultar checkbox, para ver como esta de colores
				cbNightMode.setVisibility(View.GONE);
				
				// The box is hidden, so the user cannot change it, and OK hands TFT.nightMode back
				// to nightMode unchanged.
				cbNightMode.setChecked(TFT.nightMode);
	
				
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_dashboard_indicators)).setView(viewKPI);
	
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// The selected item id is used as the row index into foreginToEng,
			            	// turning each spinner row back into a stored indicator type.
			            	TFT.KPISelected[0]=foreginToEng[(int) spKPI1.getSelectedItemId()];
			            	TFT.KPISelected[1]=foreginToEng[(int) spKPI2.getSelectedItemId()];
			            	TFT.KPISelected[2]=foreginToEng[(int) spKPI3.getSelectedItemId()];
			            	TFT.KPISelected[3]=foreginToEng[(int) spKPI4.getSelectedItemId()];
			            	TFT.KPISelected[4]=foreginToEng[(int) spKPI5.getSelectedItemId()];
			            	
			            	TFT.mSharedPreferenceManager.KPIVal1=TFT.KPISelected[0];
			            	TFT.mSharedPreferenceManager.KPIVal2=TFT.KPISelected[1];
			            	TFT.mSharedPreferenceManager.KPIVal3=TFT.KPISelected[2];
			            	TFT.mSharedPreferenceManager.KPIVal4=TFT.KPISelected[3];
			            	// While the chronometer is chosen, the stored fifth indicator keeps
			            	// its old value, so it returns when the box is cleared later.
			            	// KPISelected[4] has still been overwritten in memory.
			            	if(!cbChronoAll.isChecked())
			            		TFT.mSharedPreferenceManager.KPIVal5=TFT.KPISelected[4];
			            	
			            	TFT.mSharedPreferenceManager.chronoVisible = cbChronoAll.isChecked();

			            	// All preference fields are set first and then written together by one
			            	// saveValues call.
			            	TFT.mSharedPreferenceManager.saveValues();
			            	
			            	TFT.myView.nightMode(cbNightMode.isChecked());
		            	
		            		// Refreshes the dashboard so the chosen indicators appear at once.
		            		TFT.mDisplayManager.updateZoomKPI();
		            		TFT.hideButtonBar();
			            }
				});
	
				alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
				});
		    	break;

	    	case Constants.DIALOG_KPI_INFO: //Indicators info
	    		View content_KPI_Info = factory.inflate(R.layout.kpi_info, null);
				alertDlgBldr.setView(content_KPI_Info);
			    
			    // A read-only page: OK only closes it, while Cancel also shows the cancel toast.
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
				   }
			    });
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
			    });
			    break;
			    
	    	case Constants.DIALOG_MAP_KPI_SELECT: //Map indicators
	    		View viewMapKPI = factory.inflate(R.layout.map_kpi_selector,null);
	    		final Spinner spMapKPI1 = (Spinner) viewMapKPI.findViewById(R.id.spKPI1);
	    		final Spinner spMapKPI2 = (Spinner) viewMapKPI.findViewById(R.id.spKPI2);
	    		final Spinner spMapKPI3 = (Spinner) viewMapKPI.findViewById(R.id.spKPI3);
	    		final Spinner spMapKPI4 = (Spinner) viewMapKPI.findViewById(R.id.spKPI4);
	    		final Spinner spMapKPI5 = (Spinner) viewMapKPI.findViewById(R.id.spKPI5);
	    		final Spinner spMapKPI6 = (Spinner) viewMapKPI.findViewById(R.id.spKPI6);
	    		
				final int[] foreginToEngMap = parentContext.getResources().getIntArray(R.array.valuesKPITypes);
				final int[] engToForeignMap = parentContext.getResources().getIntArray(R.array.engToForeign);
	    		
				// The map view has six indicator slots that use the same two tables, and none of
				// these lookups is checked against the table length.
				int mapSpinnerArrVal1=engToForeignMap[TFT.mapKPISelected[0]];
				int mapSpinnerArrVal2=engToForeignMap[TFT.mapKPISelected[1]];
				int mapSpinnerArrVal3=engToForeignMap[TFT.mapKPISelected[2]];
				int mapSpinnerArrVal4=engToForeignMap[TFT.mapKPISelected[3]];
				int mapSpinnerArrVal5=engToForeignMap[TFT.mapKPISelected[4]];
				int mapSpinnerArrVal6=engToForeignMap[TFT.mapKPISelected[5]];
				
				spMapKPI1.setSelection(mapSpinnerArrVal1);				
				spMapKPI2.setSelection(mapSpinnerArrVal2);				
				spMapKPI3.setSelection(mapSpinnerArrVal3);				
				spMapKPI4.setSelection(mapSpinnerArrVal4);				
				spMapKPI5.setSelection(mapSpinnerArrVal5);				
				spMapKPI6.setSelection(mapSpinnerArrVal6);				
				final TextView tvKPIfontSizeValue = (TextView) viewMapKPI.findViewById(R.id.tvKPIfontSizeValue);		
				SeekBar sbFontSize = (SeekBar)viewMapKPI.findViewById(R.id.sbFontSize);
				// The seek bar starts at the stored font size, and the label beside it follows
				// every change. The value only takes effect on OK.
				sbFontSize.setProgress(TFT.mapKPIFontSize);
				tvKPIfontSizeValue.setText(String.valueOf(TFT.mapKPIFontSize));

				sbFontSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {}
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {}
					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						tvKPIfontSizeValue.setText(String.valueOf(arg1));
					}
				});			    	
				
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_map_indicators)).setView(viewMapKPI);
				
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TFT.mapKPISelected[0]=foreginToEngMap[(int) spMapKPI1.getSelectedItemId()];
						TFT.mapKPISelected[1]=foreginToEngMap[(int) spMapKPI2.getSelectedItemId()];
						TFT.mapKPISelected[2]=foreginToEngMap[(int) spMapKPI3.getSelectedItemId()];
						TFT.mapKPISelected[3]=foreginToEngMap[(int) spMapKPI4.getSelectedItemId()];
						TFT.mapKPISelected[4]=foreginToEngMap[(int) spMapKPI5.getSelectedItemId()];
						TFT.mapKPISelected[5]=foreginToEngMap[(int) spMapKPI6.getSelectedItemId()];		
						// The seek bar's progress becomes the new font size. It is stored on the
						// activity and in preferences before setFontSize applies it.
						TFT.mapKPIFontSize = sbFontSize.getProgress();
						
						TFT.mSharedPreferenceManager.mapKPIVal1=TFT.mapKPISelected[0];
							TFT.mSharedPreferenceManager.mapKPIVal2=TFT.mapKPISelected[1];
							TFT.mSharedPreferenceManager.mapKPIVal3=TFT.mapKPISelected[2];
							TFT.mSharedPreferenceManager.mapKPIVal4=TFT.mapKPISelected[3];
							TFT.mSharedPreferenceManager.mapKPIVal5=TFT.mapKPISelected[4];
							TFT.mSharedPreferenceManager.mapKPIVal6=TFT.mapKPISelected[5];
							TFT.mSharedPreferenceManager.mapKPIFontSize=TFT.mapKPIFontSize;
			            	TFT.mSharedPreferenceManager.saveValues();
			            	
			            	TFT.mapKPIManager.setFontSize(TFT.mapKPIFontSize);
			            	TFT.hideButtonBar();
			            }
				});
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
				});
		    	break;

	    	case Constants.DIALOG_LCT_KPI_SELECT: //LCT indicators
	    		View viewKPILCT = factory.inflate(R.layout.kpi_selector_lct,null);
	    		final Spinner spKPI1LCT = (Spinner) viewKPILCT.findViewById(R.id.sp_LCT_KPI1);
	    		final Spinner spKPI2LCT = (Spinner) viewKPILCT.findViewById(R.id.sp_LCT_KPI2);
	    		final Spinner spKPI3LCT = (Spinner) viewKPILCT.findViewById(R.id.sp_LCT_KPI3);
	    		final Spinner spKPI4LCT = (Spinner) viewKPILCT.findViewById(R.id.sp_LCT_KPI4);
	    		
				final int[] foreginToEngLCT = parentContext.getResources().getIntArray(R.array.valuesKPITypes);
				final int[] engToForeignLCT = parentContext.getResources().getIntArray(R.array.engToForeign);
				// Four LCT slots use the same translation tables, without a chronometer option or
				// a length check.
				int spinnerArrVal1LCT=engToForeignLCT[TFT.lctKPISelected[0]];
				int spinnerArrVal2LCT=engToForeignLCT[TFT.lctKPISelected[1]];
				int spinnerArrVal3LCT=engToForeignLCT[TFT.lctKPISelected[2]];
				int spinnerArrVal4LCT=engToForeignLCT[TFT.lctKPISelected[3]];
				
				spKPI1LCT.setSelection(spinnerArrVal1LCT);
				spKPI2LCT.setSelection(spinnerArrVal2LCT);
				spKPI3LCT.setSelection(spinnerArrVal3LCT);
				spKPI4LCT.setSelection(spinnerArrVal4LCT);
				
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_dashboard_indicators)).setView(viewKPILCT);
	
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	TFT.lctKPISelected[0]=foreginToEngLCT[(int) spKPI1LCT.getSelectedItemId()];
			            	TFT.lctKPISelected[1]=foreginToEngLCT[(int) spKPI2LCT.getSelectedItemId()];
			            	TFT.lctKPISelected[2]=foreginToEngLCT[(int) spKPI3LCT.getSelectedItemId()];
			            	TFT.lctKPISelected[3]=foreginToEngLCT[(int) spKPI4LCT.getSelectedItemId()];
			            	
			            	TFT.mSharedPreferenceManager.lctKPIVal1=TFT.lctKPISelected[0];
			            	TFT.mSharedPreferenceManager.lctKPIVal2=TFT.lctKPISelected[1];
			            	TFT.mSharedPreferenceManager.lctKPIVal3=TFT.lctKPISelected[2];
			            	TFT.mSharedPreferenceManager.lctKPIVal4=TFT.lctKPISelected[3];
			            	// All four are saved together; this dialog refreshes no display
			            	// itself.
			            	TFT.mSharedPreferenceManager.saveValues();
			            	
		            		TFT.hideButtonBar();
			            }
				});
	
				alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
				});
		    	break;

	    	case Constants.DIALOG_LCT_REF_ANGLE_TYPE: //LCT reference angles
		    	alertDlgBldr.setTitle(TFT.getResources().getString(R.string.tt_admin_loaded_rte));

		    	// Options and initial choice depend on whether there is a current destination; OK
		    	// without a tap keeps the choice shown.
			    itemSelected = TFT.getCurrentWpt()>=0
			    			?(TFT.getLCTViewTypeDestination()>=0?TFT.getLCTViewTypeDestination():0)
			    			:(TFT.getLCTViewType()>=0?TFT.getLCTViewType():0);
			    alertDlgBldr.setSingleChoiceItems(TFT.getCurrentWpt()>=0?R.array.lctRefAnglesDest:R.array.lctRefAnglesNoDest,
			    		itemSelected,
			    		new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				});
				
			    // Example for the compass step: with the compass off and itemSelected 1, true !=
			    // false calls changeCompassStatus once. With the compass on and row 3 chosen,
			    // false != true switches it off. Matching states leave the compass alone.
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Option 1 turns the compass on. Any other option turns the compass off if
		            	// the user had it on.
		            	if((itemSelected==1) != TFT.isCompassActiveForUser())
		            		TFT.changeCompassStatus();
		            	
		            	// The same getCurrentWpt test chose the list above, so the position is
		            	// stored in the slot that belongs to that list: one view type is kept for
		            	// navigation with a destination and one for navigation without.
		            	if(TFT.getCurrentWpt()>=0){
		            		TFT.setLCTViewTypeDestination(itemSelected);
		            		TFT.mSharedPreferenceManager.lctViewTypeDestination=itemSelected;
		            	} else {
		            		TFT.setLCTViewType(itemSelected);
		            		TFT.mSharedPreferenceManager.lctViewType=itemSelected;
		            	}
		            	TFT.mSharedPreferenceManager.saveValues();
		            }
			    });
				
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
			    });
				break;
	 
	    	case Constants.DIALOG_ADMIN_RTE: //Route administration
		    	alertDlgBldr.setTitle(TFT.getResources().getString(R.string.tt_admin_loaded_rte));

				// Add the buttons
		    	// Create an anonymous class to act as a button click listener
			    alertDlgBldr.setSingleChoiceItems(TFT.mRouteMgr.size()>0?(TFT.mRouteMgr.isRouteActive()?R.array.array_admin_active_route:R.array.array_admin_route_no_started):R.array.array_admin_route_short, 0, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				});
				
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	handleAdminRte(itemSelected);
		                }
			    });
				
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
			    });
				break;
	   
	    	case Constants.DIALOG_RTE_SEL_WPT: //Create route
	    		// The route editor is a scrolling column of rows, each with a waypoint spinner and
	    		// a turn spinner. listRteWpts and listRteWptsTurn hold those spinners in row
	    		// order.
	    		View scrollViewRte = factory.inflate(R.layout.route_scroll, null);
	    		LinearLayout alertLayoutRte = (LinearLayout) scrollViewRte.findViewById(R.id.generalRouteLayout);

	    		final List<Spinner> listRteWpts = new ArrayList<Spinner>();
	    		final List<Spinner> listRteWptsTurn = new ArrayList<Spinner>();

				alertLayoutRte.setOrientation(LinearLayout.VERTICAL);
				alertLayoutRte.setVerticalScrollBarEnabled(true);
				
				List<String> wptNamesList 	= new ArrayList<String>();
				wptNamesList.add("<Empty>");
				for(int i=0; i < TFT.myWpt.size();i++){
					wptNamesList.add(TFT.myWpt.get(i).name);
				}
				
				// An existing route yields one row per route entry, prefilled with its waypoint
				// and turn; without a route the editor opens with a single empty row.
				final int routeWptList;
				if(TFT.mRouteMgr.size()>0)
					routeWptList=TFT.mRouteMgr.size();
				else
					routeWptList=1;
				
				for(int i=0; i<routeWptList;i++){
					if((TFT.mRouteMgr.size()>0) && ((i<TFT.mRouteMgr.size())))
						addWptToRte(alertLayoutRte,factory,i, listRteWpts, listRteWptsTurn,TFT.mRouteMgr.getRouteWptAt(i),TFT.mRouteMgr.getRouteWptTurnAt(i),false, (ScrollView)scrollViewRte.findViewById(R.id.scrollContainer));
					else{						
						//add a empty spinner
						addWptToRte(alertLayoutRte,factory,i, listRteWpts, listRteWptsTurn, -1,-1, 	false,(ScrollView)scrollViewRte.findViewById(R.id.scrollContainer));
					}
				}
				
				// Rebuilds the editor with one row per waypoint, in list order, with no turn
				// chosen. removeAll with the list itself empties it, so both spinner lists restart
				// in step with the cleared layout, which addWptToRte relies on.
				final Button userSelAllWpt 	= (Button)scrollViewRte.findViewById(R.id.btSelectAllWpts);
				userSelAllWpt.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
				    	alertLayoutRte.removeAllViews();
				    	listRteWpts.removeAll(listRteWpts);
				    	listRteWptsTurn.removeAll(listRteWptsTurn);
						for(int i=0; i<TFT.getWptListSize();i++){
							addWptToRte(alertLayoutRte,factory,i, listRteWpts, listRteWptsTurn, i, -1, false,(ScrollView)scrollViewRte.findViewById(R.id.scrollContainer));
				    	}
					}
				});
	           
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_create_route));
				alertDlgBldr.setView(scrollViewRte);
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {	            		            	
		            	// Rows still on the placeholder, position 0, are skipped. Other positions
		            	// are lowered by one to give the waypoint index, and the turn comes from
		            	// the same row so both lists stay aligned. Example: rows on positions 2, 0
		            	// and 1 give waypoints [1, 0] with the turns of the first and third rows.
		            	List<Integer> wptList 		= new ArrayList<Integer>();
		            	List<Integer> wptTurnList 	= new ArrayList<Integer>();

		            	for(int i=0; i < listRteWpts.size();i++){
		            		Spinner sp=listRteWpts.get(i);
		            		Spinner spTurn = listRteWptsTurn.get(i);
	            			if(sp.getSelectedItemPosition()>0){
		            			wptList.add(sp.getSelectedItemPosition()-1);         
		            			wptTurnList.add(spTurn.getSelectedItemPosition());         
		            			Log.d("TFT", "DialogManager. ShowDialog Create Route "+sp.getSelectedItemPosition());
	            			}
		            	}

		            	// A route is created only if at least one row names a waypoint, and then
		            	// the start prompt opens; otherwise a toast says nothing was selected.
		            	if(wptList.size()>0){
			            	TFT.createRouteManager(wptList, wptTurnList);
			            	TFT.hideButtonBar();
			            	showDialog(Constants.DIALOG_RTE_START);		          
		            	} else {
							Toast.makeText(parentContext.getApplicationContext(),
									parentContext.getString(R.string.st_no_wpt_selected),
									Toast.LENGTH_LONG).show();
		            	}
		            }
				});
				alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
				});
					
	    		break;
	    		
	    	case Constants.DIALOG_RTE_START: //Start route
	    		alertDlgBldr.setTitle(R.string.tt_start_route);
	    		// OK starts the route at once; the other button leaves it defined but not started.
	    		alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				TFT.startRoute();
	    			}
	    		});
	    		alertDlgBldr.setNegativeButton(R.string.bt_start_route_later, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		});
		    		break;
		    		
	    	case Constants.DIALOG_SAVE_RTE: //Save route
			    View viewSvRte = factory.inflate(R.layout.alert_dialog_save_wpt, null);
			    alertDlgBldr.setTitle(R.string.tt_save_trk).setView(viewSvRte);

			    final EditText etFileNameSvRte = (EditText) viewSvRte.findViewById(R.id.etFileName);
			    // Route files get the RTE_ prefix, and only the waypoints and the route's index
			    // list are written.
			    etFileNameSvRte.setText("RTE_"+TFT.myView.milisToDate(System.currentTimeMillis(),0));

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	FileManager myFM = new FileManager(parentContext, etFileNameSvRte.getText().toString(),TFT.myView);
		            	myFM.saveRoute(TFT.myWpt, TFT.mRouteMgr.wptList);
		            	TFT.hideButtonBar();
		            }
			    });

			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
	            });
	            break;
	            
	    	case Constants.DIALOG_STAT_RTE: //Route statistics
		    	final View routeStatsView = factory.inflate(R.layout.route_statistics_alert, null);
		    	alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.mn_stats_route_details)).setView(routeStatsView);
	    		TextView tvRteStatDistance=(TextView)routeStatsView.findViewById(R.id.tvRteStatDistance);
	    		TextView tvRteStatNumWpts=(TextView)routeStatsView.findViewById(R.id.tvRteStatNumWpts);
	    		TextView tvRteStatFirstWpt=(TextView)routeStatsView.findViewById(R.id.tvRteStatFirstWpt);
	    		TextView tvRteStatLastWpt=(TextView)routeStatsView.findViewById(R.id.tvRteStatLastWpt);
	    		
	    		String distStr;
			   	// Nautical units divide the metre distance by NM_MTS and label it NM, while other
			   	// units show metres; both are formatted with two decimals.
			   	if(TFT.getPreferenceUnitsType().intValue() == Constants.UNIT_NAUTICAL)
			   		distStr=StringFormaters.formatFloat((TFT.routeDistance()/Constants.NM_MTS),2) + " NM";
			   	else
			   		distStr=StringFormaters.formatFloat(TFT.routeDistance(),2) + " mts";
			   	
	    		tvRteStatDistance.setText(distStr);
	    		tvRteStatNumWpts.setText(String.valueOf(TFT.mRouteMgr.wptList.size()));
	    		// The first and last names look up myWpt through the route's index list, so the
	    		// route must have at least one entry.
	    		tvRteStatFirstWpt.setText(TFT.myWpt.get(TFT.mRouteMgr.wptList.get(0)).getName());
	    		tvRteStatLastWpt.setText(TFT.myWpt.get(TFT.mRouteMgr.wptList.get(TFT.mRouteMgr.wptList.size()-1)).getName());
	    		alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.cancel();
	    			}
	    		});
	    		break;
	    		
	    	case Constants.DIALOG_RTE_DELETE_LOAD: //Stop active route before loading another one
	    		alertDlgBldr.setTitle(R.string.tt_rte_delete_load);
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Confirming ends the active navigation first. The route file picked in
		            	// the explorer comes back to the activity under EXPLORER_REQUEST_CODE_RTE.
		            	TFT.mRouteMgr.stopRoute();
		            	TFT.simpleStateMachine(TheFastTrackActivity.STOP_NAV_EV);	
		            	
		            	Intent i = new Intent(parentContext, FileExplorer.class);
		            	TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE_RTE);
		            }
		        });
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });

	    		break;
	    					
	    	case Constants.DIALOG_SEL_DEST: //Destination selector
		    	   // Create an anonymous class to act as a button click listener
			    alertDlgBldr.setTitle(TFT.getResources().getString(R.string.tt_dest_all));
			    alertDlgBldr.setSingleChoiceItems(R.array.array_selec_dest, 0, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				});
				
				alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// The tapped position, 0 if none, goes to the activity's destination
		            	// handler; Cancel closes silently.
		            	TFT.handleSelDestDialog(itemSelected);	
		            	TFT.hideButtonBar();
		            }
			   });
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
 			    	}
				});
			    
			    break;
			    
	    	case Constants.DIALOG_MAP_SELECT: //Cartography selector
	    		// The dialog's initial selection is decided from the stored osmMapType, and
	    		// that index must match the positions handled in handleMapSelAdmin.
	    		itemSelected=TFT.mSharedPreferenceManager.mapCartography;
	    		if(TFT.mMapViewController.isWeatherMap())
	    			itemSelected=5;
	    		if(TFT.mSharedPreferenceManager.osmMapType==Constants.MAP_OSM_SEA)
	    			itemSelected=3;
	    		if(TFT.mSharedPreferenceManager.osmMapType==Constants.MAP_OSM_CYCLING)
	    			itemSelected=4;

	    		if(itemSelected<0 || itemSelected>6)
	    			itemSelected=0;
	    		
	    		
	    		itemSelected=TFT.mSharedPreferenceManager.osmMapType;
	    		
				// Cancel leaves the map and preferences untouched; only OK reaches
				// handleMapSelAdmin, which stores and saves the choice.
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_cartography)).setSingleChoiceItems(R.array.mapTypes, itemSelected, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				})

		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handleMapSelAdmin(itemSelected);
		                }
		       })
		        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });
	    		
	    		break;
	    		
	    	case Constants.DIALOG_CUSTOM_MAP_OPTIONS: //Custom map options
	    		itemSelected = 0;

				// handleCustomMapOption takes 0 to load a custom image and 1 to calibrate one.
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_customMapOptions)).setSingleChoiceItems(R.array.customMapOptions, itemSelected, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				})

		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handleCustomMapOption(itemSelected);
		                }
		       })
		        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });
	    		
	    		break;
	    		
	    	case Constants.DIALOG_CUSTOM_MAP_CALIBRATION: //Nautical chart calibration
				View scrollViewCal 	= factory.inflate(R.layout.nautical_chart_calibration, null);
				

				// The calibration editor is only filled when the map controller has a calibration;
				// otherwise the builder is shown with nothing set.
				if(TFT.mMapViewController.getCalibration() != null){
					TextView fileName=(TextView)scrollViewCal.findViewById(R.id.tvCalFilename);
					fileName.setText(TFT.mMapViewController.getCalibration().getMapFileName());

					List<String> calWptNamesList 	= new ArrayList<String>();
					for(int i=0; i < TFT.myWpt.size();i++){
						calWptNamesList.add(TFT.myWpt.get(i).name);
					}
				
					
					// Both spinners share one adapter of waypoint names with no placeholder row,
					// so spinner position i is waypoint index i, unlike the route rows.
					ArrayAdapter<String> calWptNameAdapter = new ArrayAdapter<String>(parentContext, R.layout.spinner_dropdown_item, calWptNamesList);
				
					final Spinner spWpt1 = (Spinner)scrollViewCal.findViewById(R.id.spCalWpt1);
					spWpt1.setAdapter(calWptNameAdapter);
					final Spinner spWpt2 = (Spinner)scrollViewCal.findViewById(R.id.spCalWpt2);
					spWpt2.setAdapter(calWptNameAdapter);
					alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_calibrate_map));
					alertDlgBldr.setView(scrollViewCal);
					alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(spWpt1.getSelectedItemPosition()>=0 && spWpt2.getSelectedItemPosition()>=0){
								Calibration mCal = TFT.mMapViewController.getCalibration();
								Waypoint wpt1=TFT.getWpt(spWpt1.getSelectedItemPosition());
								Waypoint wpt2=TFT.getWpt(spWpt2.getSelectedItemPosition());
								
								// bearingTo gives degrees east of true north, from -180 to 180,
								// going from the first waypoint to the second.
								float bearing = wpt1.getLocation().bearingTo(wpt2.getLocation());
								EditText etCalX1 =(EditText)scrollViewCal.findViewById(R.id.etCalX1);
								EditText etCalY1 =(EditText)scrollViewCal.findViewById(R.id.etCalY1);
								EditText etCalX2 =(EditText)scrollViewCal.findViewById(R.id.etCalX2);
								EditText etCalY2 =(EditText)scrollViewCal.findViewById(R.id.etCalY2);
								int etCalX1Int, etCalY1Int, etCalX2Int, etCalY2Int;
								// Pixel fields are parsed as integers. A non-numeric or empty
								// field shows the coordinate error toast and returns before the
								// calibration is touched.
								try {
									etCalX1Int = Integer.valueOf(etCalX1.getText().toString());
									etCalY1Int = Integer.valueOf(etCalY1.getText().toString());
									etCalX2Int = Integer.valueOf(etCalX2.getText().toString());
									etCalY2Int = Integer.valueOf(etCalY2.getText().toString());
								} catch (NumberFormatException e) {
									Toast.makeText(parentContext, parentContext.getString(R.string.st_coord_input_error), Toast.LENGTH_LONG).show();
									return;
								}
								
								// The calibration is accepted only when the second waypoint lies
								// at a bearing strictly between 0 and 180 from the first and both
								// pixel coordinates of point 1 are smaller. Example: bearing 135
								// with pixels (10,20) and (500,400) passes; bearing -45, or x
								// values 500 and 10, shows the error toast.
								if( bearing>0 && bearing <180 && etCalX1Int < etCalX2Int && etCalY1Int < etCalY2Int){
									ChartPoint corner1 = new ChartPoint(etCalX1Int, etCalY1Int, wpt1.getLocation());				
									ChartPoint corner3 = new ChartPoint(etCalX2Int, etCalY2Int, wpt2.getLocation());				
									// 0: top left corner, 2: bottom right corner
									mCal.setCalPt(corner1, 0);
									mCal.setCalPt(corner3, 2);
									// Only a successful write leads to loading the image in
									// calibrated coordinates; a failed write shows nothing here.
									if(mCal.writeCalibrationFile()){
										Toast.makeText(parentContext, "Calibration Ok, opening Custom Map in calibrated coordinates", Toast.LENGTH_LONG).show();
										TFT.performCustomMapLoad(mCal.getMapFileName());
									}
								} else {
									Toast.makeText(parentContext, "Error calibrating map, Point1 must be northern eastern from Point2", Toast.LENGTH_LONG).show();
								}
							}
						}
					});

					// The help button opens a web page through an ACTION_VIEW intent.
					alertDlgBldr.setNeutralButton(parentContext.getResources().getString(R.string.st_pref_help), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent helpIntent = new Intent(Intent.ACTION_VIEW);
							helpIntent.setData(Uri.parse("http://apphelp.example/"));
							TFT.startActivity(helpIntent);
						}
					});
					
					alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialogCancelMsg();
						}
					});
					
				}
				break;
	    		
	       	case Constants.DIALOG_CUSTOM_MAP_NO_CALIBRATION_FILE: //Calibration file not found
	    		// Shown when a custom map has no calibration file: help opens the same web page,
	    		// and cancel just closes.
	    		alertDlgBldr.setMessage(parentContext.getResources().getString(R.string.tt_no_calibration_file)).setPositiveButton(parentContext.getResources().getString(R.string.st_pref_help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent helpIntent = new Intent(Intent.ACTION_VIEW);
					helpIntent.setData(Uri.parse("http://apphelp.example/"));
					TFT.startActivity(helpIntent);
					}
				}).setNegativeButton(parentContext.getResources().getString(R.string.st_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			    break;
			    
	       	case Constants.DIALOG_CUSTOM_MAP_ERROR_CALIBRATION_FILE: //Calibration file error
	    		// Same choices as above, for a calibration file that could not be used.
	    		alertDlgBldr.setMessage(parentContext.getResources().getString(R.string.tt_error_calibration_file)).setPositiveButton(parentContext.getResources().getString(R.string.st_pref_help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent helpIntent = new Intent(Intent.ACTION_VIEW);
					helpIntent.setData(Uri.parse("http://apphelp.example/"));
					TFT.startActivity(helpIntent);
					}
				}).setNegativeButton(parentContext.getResources().getString(R.string.st_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			    break;
			    			    
		    case Constants.DIALOG_WEATHER_MAP_SELECT: //Weather overlay selector
			    	
			itemSelected = 0;

			// handleWeatherMapSelAdmin compares the position with the WEATHER_MAP_ constants, so
			// the order of weatherMapTypes must follow their values.
			alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_weather_cartography)).setSingleChoiceItems(R.array.weatherMapTypes, itemSelected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				})

			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	handleWeatherMapSelAdmin(itemSelected);
			    }
			})
			.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialogCancelMsg();
				}
			});	    		
			    		
			break;
		    	
	    	case Constants.DIALOG_DOWNLOAD_MAP_TYPE: //Download map options
				itemSelected = 0;

	        	// Create an anonymous class to act as a button click listener
				alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.st_tt_downloadmap_dest)).setSingleChoiceItems(R.array.downloadMapDest, itemSelected, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        itemSelected = whichButton;
				    }
				})

		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		    		    // Position 0 starts a download with an empty string argument. Any other
		    		    // position opens the map explorer on the downloads folder, whose result
		    		    // returns under EXPLORER_REQUEST_CODE_DOWNLOAD_MAP_DEST. The button bar is
		    		    // hidden only in that second branch.
		    		    if(itemSelected ==0){
		    		    		TFT.myDownloadMapManager.downloadMap("");
		    		    } else {
		    				try {
		        				Intent i = new Intent(parentContext, MapExplorer.class);
		        				i.putExtra("Directory", Constants.DOWNLOAD_MAPS_DIR);
		        				TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE_DOWNLOAD_MAP_DEST);
		        			} catch (Exception e) {
		        				Toast.makeText(parentContext, "Error opening Map Explorer " + e.getMessage(), Toast.LENGTH_SHORT).show();
		        			}
		                	TFT.hideButtonBar();
		    		    }
		                }
		       })
		        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialogCancelMsg();
		            }
		        });
	    		
	    		break;
	    	case Constants.DIALOG_LARGE_INITIAL_LOAD: //Large initial track load
	    		alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_large_initial_load));

				// Add the buttons
		    	// Create an anonymous class to act as a button click listener
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		    			// OK loads the auto-saved track file, passing true; cancel only shows the
		    			// toast.
		    			TFT.performTrackLoad(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME,true);
		    			}
			    });
				
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
					    	dialogCancelMsg();
					    }
				});
		    	break;

	    	case Constants.DIALOG_START_NEWS: //Start news
	    		final CheckBox userCheck;

			    //inflate a view from start_news.xml and assign it to a View object
			    View contentStartNews = factory.inflate(R.layout.start_news, null);  
			    
			    // Checkbox selection after leaving the activity saved in Shared Preferences
			    userCheck = (CheckBox) contentStartNews.findViewById(R.id.check_box1);
			    
			    alertDlgBldr.setView(contentStartNews);
			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				    			// Ticking the box stores CURRENT_RELEASE as the last release whose
				    			// news were shown.
				    			if(userCheck.isChecked())
									TFT.mSharedPreferenceManager.startNewsRelease=Constants.CURRENT_RELEASE;
		    					
								// The tutorial starts only once, because its flag is cleared right
								// after. saveValues then persists both this flag and the news
								// release.
								if(TFT.mSharedPreferenceManager.showTutorial){
			    	                Intent myIntent = new Intent(TFT, Tutorial.class);
			    	                TFT.startActivity(myIntent);
			    	                TFT.mSharedPreferenceManager.showTutorial=false;
								}
								TFT.mSharedPreferenceManager.saveValues();
		    					
				        dialog.cancel();
				        }
					});
			    
			    // The neutral button opens the donation address from resources; this dialog has no
			    // cancel button.
			    alertDlgBldr.setNeutralButton(parentContext.getResources().getString(R.string.st_pref_donate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent helpIntent = new Intent(Intent.ACTION_VIEW);
						helpIntent.setData(Uri.parse(parentContext.getResources().getString(R.string.url_donate)));
						TFT.startActivity(helpIntent);
					}
				});

	    		break;
	    	case Constants.DIALOG_NAVIGATION_INFO: //Navigation info
		    	final View viewNavInfo = factory.inflate(R.layout.navigation_info, null);
		    	// Only a view and a title are set, so the dialog has no buttons and closes only
		    	// when cancelled, for example with the back key.
		    	alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_dashboard_indicators)).setView(viewNavInfo);
		    	
		    	break;
	    }

	    // Create the AlertDialog and show it.
	    if(alertDlgBldr!=null)
	    	alertDlgBldr.show();
	    // Every path returns null: the dialog is shown by the builder and never handed to the
	    // caller.
	    return null;
	}
	
	/**
	 * Appends one route row at position idx: a "Point idx+1" label, a waypoint spinner whose row 0
	 * is the no-waypoint entry and row i+1 is waypoint i, and a turn spinner. The spinners are
	 * appended to the two lists, so callers add rows in order from 0, with each list holding
	 * exactly idx entries beforehand.
	 */
	private void addWptToRte(LinearLayout alertLayoutRte, LayoutInflater factory, final int idx, final List<Spinner> listRteWpts, final List<Spinner> listRteWptsTurn, int selection, int selectionTurn, boolean focus, final ScrollView mSV){
		List<String> wptNamesList 	= new ArrayList<String>();
		wptNamesList.add(parentContext.getResources().getString(R.string.st_no_wpt_route));
		for(int i=0; i < TFT.myWpt.size();i++)
		{
			wptNamesList.add(TFT.myWpt.get(i).name);
		}
		final ArrayAdapter<String> wptNameAdapter = new ArrayAdapter<String>(parentContext, R.layout.spinner_dropdown_item, wptNamesList);
		
		String[] turnTypesArray = null;
		// Turn choices come from the land array for the LAND profile and from the other array for
		// every other profile.
		if(TFT.mSharedPreferenceManager.profile!=ProfileManager.LAND)
			turnTypesArray = TFT.getBaseContext().getResources().getStringArray(R.array.wptTurn);
		else
			turnTypesArray = TFT.getBaseContext().getResources().getStringArray(R.array.wptTurnLand);
		ArrayAdapter<String> wptTurnAdapter = new ArrayAdapter<String>(parentContext, R.layout.spinner_dropdown_item, turnTypesArray);
				
		RelativeLayout wptLineComplete = (RelativeLayout) factory.inflate(R.layout.route_spinner_wpt_dropdown_test, null);
			
		final TextView tv_route_pt=(TextView) wptLineComplete.findViewById(R.id.tv_route_pt);
		tv_route_pt.setText("Point "+(idx+1));
		
		Spinner curSp = (Spinner) wptLineComplete.findViewById(R.id.rte_wpt_item_test);
		curSp.setAdapter(wptNameAdapter);
		listRteWpts.add(curSp);

		Spinner curTurnSp = (Spinner) wptLineComplete.findViewById(R.id.rte_wpt_turn_test);
			curTurnSp.setAdapter(wptTurnAdapter);
		listRteWptsTurn.add(curTurnSp);
			
			// A waypoint index is raised by one to skip the placeholder. -1 leaves the row on the
			// placeholder, and a negative turn leaves the turn spinner on its first entry.
			if(selection>=0){
				listRteWpts.get(idx).setSelection(selection+1);
			}
			if(selectionTurn>=0){
				listRteWptsTurn.get(idx).setSelection(selectionTurn);
			}
			
			final Button bt_add_wpt_rte=(Button) wptLineComplete.findViewById(R.id.bt_add_wpt_rte);
			// Inserts an empty row after this one. It snapshots every row, empties the layout and
			// lists, re-adds rows 0..idx, adds the new row with focus, then re-adds the rest with
			// their index raised by one. Example: rows A, B, C with add on row 0 become A, empty,
			// B, C, labelled Point 1 to 4.
			bt_add_wpt_rte.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertLayoutRte.removeAllViews();
            		
					// Collect current selections before rebuilding the rows
			    	List<Integer> wptList 		= new ArrayList<Integer>();
			    	List<Integer> wptTurnList 	= new ArrayList<Integer>();
			    	for(int i=0; i < listRteWpts.size();i++){
			    		Spinner sp=listRteWpts.get(i);
			    		Spinner spTurn = listRteWptsTurn.get(i);
		        		if(sp.getSelectedItemPosition()>0){
			    			wptList.add(sp.getSelectedItemPosition()-1);  
			    			wptTurnList.add(spTurn.getSelectedItemPosition());  		

		        		} else {
		        			// Empty rows are kept as -1, so the rebuilt row stays on the
		        			// placeholder instead of being dropped.
		        			wptList.add(-1);
		        			wptTurnList.add(-1);
		        		}
			    	}
					
					listRteWpts.removeAll(listRteWpts);
			    	listRteWptsTurn.removeAll(listRteWptsTurn);
		    		for(int i=0; i<=idx; i++){
		    			if(i<wptList.size())
		    				addWptToRte(alertLayoutRte, factory, i, listRteWpts, listRteWptsTurn, wptList.get(i),wptTurnList.get(i),false, mSV);
		    			else
		    				addWptToRte(alertLayoutRte, factory, i, listRteWpts, listRteWptsTurn, -1,-1,false, mSV);
		    		}

		    		// Add new empty Wpt at idx+1
					addWptToRte(alertLayoutRte, factory, idx+1, listRteWpts, listRteWptsTurn, -1,-1,true, mSV);

		    		for(int i=idx+1; i<wptList.size(); i++){
		    			if(i<wptList.size())
		    				addWptToRte(alertLayoutRte, factory, i+1, listRteWpts, listRteWptsTurn, wptList.get(i),wptTurnList.get(i),false, mSV);
		    			else
		    				addWptToRte(alertLayoutRte, factory, i+1, listRteWpts, listRteWptsTurn, -1,-1,false, mSV);
		    		}
				}
			});

			final Button bt_delete_wpt_rte=(Button) wptLineComplete.findViewById(R.id.bt_delete_wpt_rte);
			// Removes this row. After the same snapshot, rows before idx keep their index and rows
			// after it move up one place. Example: A, B, C with delete on row 1 become A, C as
			// Point 1 and 2. Deleting the only row leaves none, so OK then reports that no
			// waypoint was chosen.
			bt_delete_wpt_rte.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertLayoutRte.removeAllViews();
            				
					// Collect current selections before rebuilding the rows
			    	List<Integer> wptList 		= new ArrayList<Integer>();
			    	List<Integer> wptTurnList 	= new ArrayList<Integer>();
			    	for(int i=0; i < listRteWpts.size();i++){
			    		Spinner sp=listRteWpts.get(i);
			    		Spinner spTurn = listRteWptsTurn.get(i);
		        		if(sp.getSelectedItemPosition()>0){
			    			wptList.add(sp.getSelectedItemPosition()-1);  
			    			wptTurnList.add(spTurn.getSelectedItemPosition());  		

		        		} else {
		        			wptList.add(-1);
		        			wptTurnList.add(-1);
		        		}
			    	}
					
					listRteWpts.removeAll(listRteWpts);
			    	listRteWptsTurn.removeAll(listRteWptsTurn);
		    		for(int i=0; i<idx; i++){
		   				addWptToRte(alertLayoutRte, factory, i, listRteWpts, listRteWptsTurn, wptList.get(i),wptTurnList.get(i),false, mSV);
		    		}

		    		for(int i=idx+1; i<wptList.size(); i++){
		    				addWptToRte(alertLayoutRte, factory, i-1, listRteWpts, listRteWptsTurn, wptList.get(i),wptTurnList.get(i),false, mSV);
		    		}
				}
			});

			
			alertLayoutRte.addView(wptLineComplete);

            // Only the row inserted by the add button is scrolled into view.
            if(focus){
            	// measure(0, 0) asks for the unspecified size so the height is known before
            	// layout; 350 pixels is used if that gives 0.
            	wptLineComplete.measure(0, 0);
            	final int viewHeight=wptLineComplete.getMeasuredHeight()>0?wptLineComplete.getMeasuredHeight():350;
				// The scroll is posted 100 ms later so it runs after the new row has been laid
				// out, and it moves by one row height.
				mSV.postDelayed(new Runnable() {
				@Override
				public void run() {
				mSV.smoothScrollBy(0, viewHeight);
				}}, 100L);
            }		
	}
	
	
	/**
	 * Edits the name and coordinates of the given waypoint in the format chosen by id, changing
	 * that Waypoint object in place. The name box is shared by all three formats, and the
	 * coordinate fields are appended below it.
	 */
	public Dialog showDialog(int id, Waypoint _wpt, int _index)
	{
	    LayoutInflater factory = LayoutInflater.from(parentContext);
        final View content = factory.inflate(R.layout.alert_dialog_wpt_name, null);
        final EditText wptName = (EditText)content.findViewById(R.id.et_wpt_name);
        wptName.setText(_wpt.getName());

	    // Kept for comparison on OK, so only a real rename marks the waypoint as no longer
	    // original.
	    final String originalName = _wpt.getName();			    
	    
	    // add a LinearLayout to the content view
		LinearLayout wptModAlertLayout 	= new LinearLayout(parentContext);
		wptModAlertLayout.setOrientation(LinearLayout.VERTICAL);
		wptModAlertLayout.setVerticalScrollBarEnabled(true);
		wptModAlertLayout.addView(content);
	    	    
	    AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(parentContext);
	    
	    alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_rename_wpt));

	    alertDlgBldr.setView(wptModAlertLayout);
	    
	    itemSelected = 0;
	
		switch (id)
	    {
	    	case Constants.DIALOG_MOD_WPT_DECIMAL_DEGREES: //Decimal degrees
	            // Add the coordinates text controls
			    
			    final View coordContent = factory.inflate(R.layout.alert_dialog_coordinates_entry, null);
			    wptModAlertLayout.addView(coordContent);
			    
			    final EditText etLatitude = (EditText) coordContent.findViewById(R.id.et_latitude);
			    // Latitude and longitude are shown with four decimals after a cast to float.
			    etLatitude.setText(StringFormaters.formatFloat((float)_wpt.getLatitude(),4));

			    final EditText etLongitude = (EditText) coordContent.findViewById(R.id.et_longitude);
			    etLongitude.setText(StringFormaters.formatFloat((float)_wpt.getLongitude(),4));

			    alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	String newName 		= wptName.getText().toString();

		            	EditText etLatitude = (EditText) coordContent.findViewById(R.id.et_latitude);
					    EditText etLongitude = (EditText) coordContent.findViewById(R.id.et_longitude);
					    
		            	// These defaults survive only when parsing fails, and then inputError
		            	// stops them from being written.
		            	double newLatitude 	= 1f;
		            	double newLongitude = 1f;
		            	boolean inputError = false;
					    	try {
				            	newLatitude 	= Double.valueOf(etLatitude.getText().toString()).doubleValue();
				            	newLongitude 	= Double.valueOf(etLongitude.getText().toString()).doubleValue();
					    	}
					    	catch (Exception e) {
					    		inputError = true;
					    		e.printStackTrace();
					    	}
					    	
					    	// Accepts |latitude| ≤ 90 and |longitude| ≤ 180. A parse failure or
					    	// any value outside shows the error toast and leaves the waypoint
					    	// unchanged. Example: latitude 95 is refused, -33.5 is accepted.
					    	if((Math.abs(newLatitude)>90) || (Math.abs(newLongitude)>180) || inputError){
					    		Toast.makeText(parentContext.getApplicationContext(),
					    				parentContext.getString(R.string.st_coord_input_error),
					    				Toast.LENGTH_LONG).show();
		            		} else {
		            			if(!originalName.contentEquals(newName)){
		            				_wpt.setName(newName);
		            				_wpt.setOriginalName(false);
		            			}
		            			_wpt.setLatitude(newLatitude);
		            			_wpt.setLongitude(newLongitude);
			            		Toast.makeText(parentContext.getApplicationContext(),
			            				parentContext.getString(R.string.st_wpt_updated),
			            				Toast.LENGTH_LONG).show();
			            		// The overlay is rebuilt after the update so the marker moves and
			            		// shows the new name.
			            		TFT.myView.updateWptItimizedOverlay(TFT.myWpt);
		            		}
		            	dialog.cancel();
		            }
			    });
			    
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.cancel();
		            }
			    });

	    		break;
	    	case Constants.DIALOG_MOD_WPT_DECIMAL_MINUTES: //Degrees and decimal minutes
	            // Add the coordinates text controls
				
			    final View coordContentDM = factory.inflate(R.layout.alert_dialog_coordinates_decimal_minutes, null);
			    wptModAlertLayout.addView(coordContentDM);
			    
			    // Splits the absolute value into whole degrees and decimal minutes, and the sign
			    // goes to the spinner. Example: -36.525 gives degrees 36, minutes 31.5 and spinner
			    // row 1.
			    int latDegreesDM=Math.abs((int)_wpt.getLatitude());
			    double latMinutesDM=(Math.abs(_wpt.getLatitude())-latDegreesDM)*60;
				// DecimalFormat follows the default locale, so minutes may show a comma as decimal
				// separator. The OK code therefore replaces commas before parsing them.
				NumberFormat formatterDM = new DecimalFormat("###.##");
			    final EditText etLatitudeDegreesDM = (EditText) coordContentDM.findViewById(R.id.et_dm_latitude_degrees);
			    etLatitudeDegreesDM.setText(String.valueOf(latDegreesDM));
			    
			    final EditText etLatitudeMinutesDM = (EditText) coordContentDM.findViewById(R.id.et_dm_latitude_minutes);
			    etLatitudeMinutesDM.setText(formatterDM.format(latMinutesDM));
				final Spinner sp_latDM = (Spinner) coordContentDM.findViewById(R.id.sp_dm_lat);
				if(_wpt.getLatitude()<0){
					sp_latDM.setSelection(1);
				} else {
					sp_latDM.setSelection(0);
				}
				    	
			    int lonDegreesDM=Math.abs((int)_wpt.getLongitude());
				double lonMinutesDM=(Math.abs(_wpt.getLongitude())-lonDegreesDM)*60;
			    			    
			    final EditText etLongitudeDegreesDM = (EditText) coordContentDM.findViewById(R.id.et_dm_longitude_degrees);
			    etLongitudeDegreesDM.setText(String.valueOf(lonDegreesDM));
			    
			    final EditText etLongitudeMinutesDM = (EditText) coordContentDM.findViewById(R.id.et_dm_longitude_minutes);
			    etLongitudeMinutesDM.setText(formatterDM.format(lonMinutesDM));

			    final Spinner sp_lonDM = (Spinner) coordContentDM.findViewById(R.id.sp_dm_lon);
			    if(_wpt.getLongitude()<0){
					sp_lonDM.setSelection(1);
				} else {
					sp_lonDM.setSelection(0);
				}

				alertDlgBldr.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
		            	String newName 		= wptName.getText().toString();
		            	double newLatitude 	= 1f;
		            	double newLongitude = 1f;
		            	
		            	EditText etLatitudeDegrees = (EditText) coordContentDM.findViewById(R.id.et_dm_latitude_degrees);
		            	EditText etLatitudeMinutes = (EditText) coordContentDM.findViewById(R.id.et_dm_latitude_minutes);
		            	Spinner sp_lat 			= (Spinner) coordContentDM.findViewById(R.id.sp_dm_lat);
		            	
					    EditText etLongitudeDegrees = (EditText) coordContentDM.findViewById(R.id.et_dm_longitude_degrees);
					    EditText etLongitudeMinutes = (EditText) coordContentDM.findViewById(R.id.et_dm_longitude_minutes);
					    Spinner sp_lon 			= (Spinner) coordContentDM.findViewById(R.id.sp_dm_lon);
					    
					    boolean inputError = false;
					    try {
					    	// Degrees plus minutes divided by 60, negated when the spinner row is
					    	// above 0. Example: 36 and 31.5 with row 1 give -(36 + 0.525) =
					    	// -36.525.
					    	newLatitude 	= Double.valueOf(etLatitudeDegrees.getText().toString()).doubleValue()+(Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", ".")).doubleValue())/60;
					    	if(sp_lat.getSelectedItemPosition()>0){
					    		newLatitude *=-1;
					    	}
					    	newLongitude 	= Double.valueOf(etLongitudeDegrees.getText().toString()).doubleValue()+(Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", ".")).doubleValue())/60;
					    	if(sp_lon.getSelectedItemPosition()>0){
					    		newLongitude *=-1;
					    	}
					    } 
		            	catch (Exception e) {
			        		inputError = true;
			        		e.printStackTrace();
			        	}
		            	
					    // If parsing failed, the || stops at inputError, so the fields are re-read
					    // only when they already parsed. Degrees are limited to 90 or 180, and
					    // minutes to 60.
					    if(inputError ||
					    		(Math.abs(Double.valueOf(etLatitudeDegrees.getText().toString()).doubleValue())>90) || 
					    		(Math.abs(Double.valueOf(etLatitudeMinutes.getText().toString().replace(",", ".")).doubleValue())>60) ||
					    		(Math.abs(Double.valueOf(etLongitudeDegrees.getText().toString()).doubleValue())>180) || 
					    		(Math.abs(Double.valueOf(etLongitudeMinutes.getText().toString().replace(",", ".")).doubleValue())>60)){
			            		Toast.makeText(parentContext.getApplicationContext(),
			            				parentContext.getString(R.string.st_coord_input_error),
			            				Toast.LENGTH_LONG).show();
				    		} else {
		            			if(!originalName.contentEquals(newName)){
		            				_wpt.setName(newName);
		            				_wpt.setOriginalName(false);
			            		}
		            			_wpt.setLatitude(newLatitude);
		            			_wpt.setLongitude(newLongitude);
			            		Toast.makeText(parentContext.getApplicationContext(),
			            				parentContext.getString(R.string.st_wpt_updated),
			            				Toast.LENGTH_LONG).show();
			            		TFT.myView.updateWptItimizedOverlay(TFT.myWpt);
		            		}
		            }
				});
			    
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.cancel();
		            }
			    });

	    		break;
			    		    
	    	case Constants.DIALOG_MOD_WPT_COMPLETE: //Degrees, minutes and seconds
	            // Add the coordinates text controls
			    
			    final View coordContentCP = factory.inflate(R.layout.alert_dialog_coordinates_complete_entry, null);
			    wptModAlertLayout.addView(coordContentCP);
			    
			    // Same split with seconds added, taken from the fractional minutes times 60.
			    // Example: 36.525 gives 36 degrees, 31 minutes and 30 seconds.
			    int latDegreesCP=Math.abs((int)_wpt.getLatitude());
			    double tmpMinutesCP=(Math.abs(_wpt.getLatitude())-latDegreesCP)*60;
			    int latMinutesCP=(int)tmpMinutesCP;
			    double latSecondsCP=(tmpMinutesCP-latMinutesCP)*60;
				NumberFormat formatterCP = new DecimalFormat("###.##");
			    final EditText etLatitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_degrees);
			    etLatitudeDegressCP.setText(String.valueOf(latDegreesCP));
			    
			    final EditText etLatitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_minutes);
			    etLatitudeMinutesCP.setText(String.valueOf(latMinutesCP));

			    final EditText etLatitudeSeconds = (EditText) coordContentCP.findViewById(R.id.et_latitude_seconds);
			    etLatitudeSeconds.setText(formatterCP.format(latSecondsCP));

				final Spinner sp_latCP = (Spinner) coordContentCP.findViewById(R.id.sp_lat);
				if(_wpt.getLatitude()<0){
					sp_latCP.setSelection(1);
				} else {
					sp_latCP.setSelection(0);
				}
				    	
			    int lonDegreesCP=Math.abs((int)_wpt.getLongitude());
				tmpMinutesCP=(Math.abs(_wpt.getLongitude())-lonDegreesCP)*60;
			    int lonMinutesCP=(int)tmpMinutesCP;
			    double lonSecondsCP=(tmpMinutesCP-lonMinutesCP)*60;			    
			    final EditText etLongitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_degrees);
			    etLongitudeDegressCP.setText(String.valueOf(lonDegreesCP));
			    
			    final EditText etLongitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_minutes);
			    etLongitudeMinutesCP.setText(String.valueOf(lonMinutesCP));

			    final EditText etLongitudeSeconds = (EditText) coordContentCP.findViewById(R.id.et_longitude_seconds);
			    etLongitudeSeconds.setText(formatterCP.format(lonSecondsCP));

			    final Spinner sp_lonCP = (Spinner) coordContentCP.findViewById(R.id.sp_lon);
			    if(_wpt.getLongitude()<0){
					sp_lonCP.setSelection(1);
				} else {
					sp_lonCP.setSelection(0);
				}


				alertDlgBldr.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			            String newName 		= wptName.getText().toString();
			            double newLatitude 	= 1f;
			            double newLongitude = 1f;
			            	
		            	EditText etLatitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_degrees);
		            	EditText etLatitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_minutes);
		            	EditText etLatitudeSecondsCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_seconds);
		            	Spinner sp_latCP 			= (Spinner) coordContentCP.findViewById(R.id.sp_lat);
		            	
					    EditText etLongitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_degrees);
					    EditText etLongitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_minutes);
					    EditText etLongitudeSecondsCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_seconds);
					    
					    Spinner sp_lonCP 			= (Spinner) coordContentCP.findViewById(R.id.sp_lon);

					    boolean inputError = false;
		            	try {
		            		// Degrees plus minutes/60 plus seconds/3600, so 36 + 31/60 + 30/3600 =
		            		// 36.525; a spinner row above 0 makes the result negative.
		            		newLatitude 	= Double.valueOf(etLatitudeDegressCP.getText().toString()).doubleValue()
		            						+(Double.valueOf(etLatitudeMinutesCP.getText().toString()).doubleValue())/60
		            						+(Double.valueOf(etLatitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())/3600;
		            		if(sp_latCP.getSelectedItemPosition()>0){
		            			newLatitude = -1*newLatitude;
		            		}

		            		newLongitude 	= Double.valueOf(etLongitudeDegressCP.getText().toString()).doubleValue()
			            					+(Double.valueOf(etLongitudeMinutesCP.getText().toString()).doubleValue())/60
			            					+(Double.valueOf(etLongitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())/3600;
				    		if(sp_lonCP.getSelectedItemPosition()>0){
				    			newLongitude = -1*newLongitude;
				    		}
		            		
		            	}
		            	catch (Exception e) {
		            		inputError = true;
				    		e.printStackTrace();
				    	}
		            	
        			    // Same range rules as the minutes editor, plus seconds ≤ 60; only the
        			    // seconds fields accept a comma.
        			    if(inputError ||
        			    		(Math.abs(Double.valueOf(etLatitudeDegressCP.getText().toString()).doubleValue())>90) || 
					    		(Math.abs(Double.valueOf(etLatitudeMinutesCP.getText().toString()		).doubleValue())>60) ||
					    		(Math.abs(Double.valueOf(etLatitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())>60) ||
					    		(Math.abs(Double.valueOf(etLongitudeDegressCP.getText().toString()).doubleValue())>180) ||
					    		(Math.abs(Double.valueOf(etLongitudeMinutesCP.getText().toString()).doubleValue())>60) ||
					    		(Math.abs(Double.valueOf(etLongitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())>60)){
			            		Toast.makeText(parentContext.getApplicationContext(),
			            				parentContext.getString(R.string.st_coord_input_error),
			            				Toast.LENGTH_LONG).show();
        			    } else {
	            			if(!originalName.contentEquals(newName)){
	            				_wpt.setName(newName);
	            				_wpt.setOriginalName(false);
		            		}
	            			_wpt.setLatitude(newLatitude);
	            			_wpt.setLongitude(newLongitude);
		            		Toast.makeText(parentContext.getApplicationContext(),
		            				parentContext.getString(R.string.st_wpt_updated),
		            				Toast.LENGTH_LONG).show();
		            		TFT.myView.updateWptItimizedOverlay(TFT.myWpt);
	            		}
			    }
			    });
				
			    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.cancel();
		            }
			    });

	    		break;
	    }

	    // Create the AlertDialog and show it.
	    if(alertDlgBldr!=null)
	    	alertDlgBldr.show();
	    return null;
	}
	

	
	/**
	 * Variant that carries an option into the dialog. With DIALOG_LOADED_TRK_LIST the option
	 * chooses what is done with the picked track; with 303 it is the dashboard slot to edit.
	 */
	public Dialog showDialog(int id, int _option)
	{
	    AlertDialog.Builder alertDlgBldr 	= new AlertDialog.Builder(parentContext);
	    LayoutInflater factory 				= LayoutInflater.from(parentContext);
	    
	    itemSelected = 0;
	    final int option=_option;
	    
	    switch (id)
	    {
	    	case Constants.DIALOG_LOADED_TRK_LIST: //Loaded tracks selector
			   // set title
			   alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.mn_global_stats));
	    		   
	    		   // Add the buttons
	    		   List<String> listTrkNames 	= new ArrayList<String>();
	    		   // Names follow the loaded-track order, so list position i is track i in
	    		   // mLoadedTracksMgr.
	    		   for(int i=0; i<TFT.mLoadedTracksMgr.size();i++)
	    		   {
	    			   listTrkNames.add(TFT.mLoadedTracksMgr.getTrackManager(i).getName());
	    		   }
	    		   CharSequence arrayTrkNames[] =listTrkNames.toArray(new String[listTrkNames.size()]);
			    itemSelected = 0 ;
				   alertDlgBldr.setSingleChoiceItems(arrayTrkNames, 0, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
					        itemSelected = whichButton;
					    }
				});
		    		alertDlgBldr
		    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
				    		if (itemSelected < 0) { itemSelected =0 ; }
		    				// option 0 shows statistics, 1 opens the color picker and 2 removes
		    				// the track; each first checks the position against the current count.
		    				switch(option)
		    				{
		    				case 0: //Statistics
		    	    			if(itemSelected<TFT.mLoadedTracksMgr.size())
		    	    			{
		    	    				selectedTrack=itemSelected;
		    	    				showTrackStats(false,selectedTrack);			    	    			
		    	    			}
		    					break;
		    				case 1: //Color
		    		    		if(itemSelected<TFT.mLoadedTracksMgr.size())
		    		    		{
		    		    			selectedTrack=itemSelected;
		    			    		TrackColorPicker mFP = new TrackColorPicker(parentContext, TFT, selectedTrack);
		    			    		mFP.loadPicker();
		    		    		}
		    					break;
		    				case 2: //Remove
		    		    		if(itemSelected<TFT.mLoadedTracksMgr.size())
		    		    		{
		    		    			selectedTrack=itemSelected;
		    			    		// When removeTrackManager returns 0, the track start overlay
		    			    		// is also removed from the map.
		    			    		if(TFT.mLoadedTracksMgr.removeTrackManager(selectedTrack,parentContext)==0)
		    			    			TFT.myView.removeTrackStartOverLay(TFT.mLoadedTracksMgr, parentContext);
		    		    		}
		    		    		TFT.hideButtonBar();
		    		    		break;
		    				}
		    			}
		    			});
					alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialogCancelMsg();
						}
		   			});
	    		break;
	    	case 303: //Individual dashboard indicator
				   View viewKPI_Ind = factory.inflate(R.layout.kpi_selector_individual,null);
				   final Spinner spKPI1_Ind = (Spinner) viewKPI_Ind.findViewById(R.id.spKPI1_Ind);
					final int[] foreginToEng_Ind = parentContext.getResources().getIntArray(R.array.valuesKPITypes);
					final int[] engToForeign_Ind = parentContext.getResources().getIntArray(R.array.engToForeign);
					int spinnerArrVal1_Ind=0;
						
					// Same translation tables as the full dashboard selector; a stored type
					// outside engToForeign opens on row 0.
					if(TFT.KPISelected[_option]<engToForeign_Ind.length)
						spinnerArrVal1_Ind = engToForeign_Ind[TFT.KPISelected[_option]];
									
					spKPI1_Ind.setSelection(spinnerArrVal1_Ind);
					alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_dashboard_indicators)).setView(viewKPI_Ind);
					// mId is the KPISelected slot edited here, and 4 is the one slot that offers
					// the chronometer.
					final int mId = _option;
					
					// The chronometer box disables the spinner while checked. For slot 4 the box
					// is shown and, if the chronometer is on, checked after the listener is
					// attached, so that setChecked also disables the spinner.
					final CheckBox cbChrono = (CheckBox)viewKPI_Ind.findViewById(R.id.cbChrono);
					cbChrono.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
							if(isChecked)
								spKPI1_Ind.setEnabled(false);
							else
								spKPI1_Ind.setEnabled(true);
					}}); 
					
					// The chronometer option is only offered for the fifth indicator
					if(mId==4)
					{
						cbChrono.setVisibility(View.VISIBLE);
						if(TFT.mSharedPreferenceManager.chronoVisible)
							cbChrono.setChecked(true);
					}
					
					alertDlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only slot mId changes in memory. The other slots are copied to
							// preferences as they are, and KPIVal5 is written only when the box is
							// unchecked.
							TFT.KPISelected[mId]=foreginToEng_Ind[(int) spKPI1_Ind.getSelectedItemId()];
							
							TFT.mSharedPreferenceManager.KPIVal1=TFT.KPISelected[0];
			            	TFT.mSharedPreferenceManager.KPIVal2=TFT.KPISelected[1];
			            	TFT.mSharedPreferenceManager.KPIVal3=TFT.KPISelected[2];
			            	TFT.mSharedPreferenceManager.KPIVal4=TFT.KPISelected[3];
			            	if(!cbChrono.isChecked())
			            		TFT.mSharedPreferenceManager.KPIVal5=TFT.KPISelected[4];
			            	
			            	// Only the fifth row offers the chronometer box; the other rows keep it as it is.
			            	if(mId==4)
			            		TFT.mSharedPreferenceManager.chronoVisible = cbChrono.isChecked();
			            	
			            	TFT.mSharedPreferenceManager.saveValues();
			            	
			            	TFT.mDisplayManager.updateZoomKPI();
				            TFT.hideButtonBar();
						}
					});
				    alertDlgBldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialogCancelMsg();
			            }
					});
    		
			    	break;	    		
	    }

	    // Create the AlertDialog and show it.
	    if(alertDlgBldr!=null)
	    	alertDlgBldr.show();
	    return null;
	}

	/**
	 * Info dialog for a long-pressed point. It shows the point's coordinates in the preferred
	 * format and its distance and bearing from the boat, and its four buttons act on the point and
	 * then close the dialog through popUpWindow.
	 */
	public Dialog showDialogLongClick(final Waypoint _wpt)
	{
		AlertDialog.Builder alertDlgBldr 	= new AlertDialog.Builder(parentContext);
		LinearLayout alertLayout 			= new LinearLayout(parentContext);
		int bearing = (int) TFT.myBoat.getLocation().bearingTo(_wpt.getLocation());
		// bearingTo returns -180 to 180, and adding 360 to a negative value maps it into 0..359.
		// Example: -45 becomes 315; the cast truncates toward zero, so -45.7 also gives 315.
		if(bearing<0) bearing=360+bearing;

		 CharSequence msg=
				parentContext.getResources().getString(R.string.tv_lp_latitude)+": "+TFT.myView.formatCoordinates((float) _wpt.getLatitude(),TFT.getPreferenceDegreeType())+"\n" + 
				parentContext.getResources().getString(R.string.tv_lp_longitude)+": "+TFT.myView.formatCoordinates((float) _wpt.getLongitude(),TFT.getPreferenceDegreeType())+"\n" + 
				parentContext.getResources().getString(R.string.tv_lp_distance)+": "+TFT.myKPIMgr.getPendingDistance(TFT.myBoat, _wpt, TFT.getPreferenceUnitsType()).getFullValue() +"\n" +
				parentContext.getResources().getString(R.string.tv_lp_bearing)+": "+ bearing + "\u00BA";
		// Add the buttons
		 alertLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button btWpt =new Button(parentContext);
		btWpt.setBackgroundColor(alertLayout.getSolidColor());
		btWpt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_bt_wpt), null, null);
		btWpt.setTextColor(Color.WHITE);
		btWpt.setText(parentContext.getResources().getString(R.string.st_bt_lp_wpt));
		btWpt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // createWpt takes no coordinates, so the point and a default name are first
			    // written to the activity's newLatitude, newLongitude and selWptName.
			    TFT.newLatitude 	= _wpt.getLatitude();
			    TFT.newLongitude 	= _wpt.getLongitude();
			    TFT.selWptName 	= TFT.getWptDefaultName(TFT.myWpt.size()-1,TFT.myWpt);
			    TFT.createWpt(2);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btWpt);
		
		Button btSailTo =new Button(parentContext);
		btSailTo.setBackgroundColor(alertLayout.getSolidColor());
		btSailTo.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_bt_tgt), null, null);
		btSailTo.setTextColor(Color.WHITE);
		btSailTo.setText(parentContext.getResources().getString(R.string.bt_wpt_sail_to));
		btSailTo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    TFT.newLatitude 	= _wpt.getLatitude();
			    TFT.newLongitude 	= _wpt.getLongitude();
			    TFT.selWptName 	= TFT.getWptDefaultName(TFT.myWpt.size()-1,TFT.myWpt);
			    TFT.createWpt(2);
			    // After the waypoint is created, navigation targets the last entry of the waypoint
			    // list.
			    if(TFT.myWpt.size()>0){
			    	TFT.sailToWaypoint(TFT.myWpt.size()-1);
			    }
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btSailTo);

		Button btWeather =new Button(parentContext);
		btWeather.setBackgroundColor(alertLayout.getSolidColor());
		btWeather.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.weather_forecast), null, null);
		btWeather.setTextColor(Color.WHITE);
		btWeather.setText(parentContext.getResources().getString(R.string.bt_wpt_weather));
		btWeather.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Weather map type 0 builds one weather manager class and any other value builds
				// the other; both receive the point as floats.
				if(TFT.getPreferenceWeatherMapType().intValue() == 0){
					WeatherManagerOpenWeather mWeatherManager = new WeatherManagerOpenWeather(parentContext);
					mWeatherManager.retrieveWeatherForecast((float) _wpt.getLatitude(), (float) _wpt.getLongitude());
				} else {
					WeatherManager mWeatherManager = new WeatherManager(parentContext);
					mWeatherManager.retrieveWeatherForecast((float) _wpt.getLatitude(), (float) _wpt.getLongitude());
				}
					popUpWindow.cancel();
			}
		});
		alertLayout.addView(btWeather);


		Button btDistance =new Button(parentContext);
		btDistance.setBackgroundColor(alertLayout.getSolidColor());
		btDistance.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_bt_dist), null, null);
		btDistance.setTextColor(Color.WHITE);
		btDistance.setText(parentContext.getResources().getString(R.string.bt_distance));
		btDistance.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
			    // Distance needs at least one waypoint. A list then opens to pick it; otherwise a
			    // toast asks for a waypoint to be inserted.
			    if(TFT.getWptList().size()>0){
					selectWaypointFromList(1, _wpt);
			    } else {
					Toast.makeText(parentContext,R.string.st_ins_wpt,Toast.LENGTH_LONG).show();
			    }
			    popUpWindow.cancel();
			}
		});
		alertLayout.addView(btDistance);

		alertDlgBldr.setTitle(parentContext.getResources().getString(R.string.tt_lp_coord_info)).setMessage(msg).setView(alertLayout);
		// The shown dialog is kept so the button listeners above can close it.
		popUpWindow=alertDlgBldr.show();
		
		return null;
		
	}

	/**
	 * Lets the user pick a waypoint and passes its index, together with _function and _wpt, to
	 * callFunction.
	 */
	public void selectWaypointFromList(final int _function, final Waypoint _wpt){
		List<String> listWptTitles 	= new ArrayList<String>();
		for(int i=0; i < TFT.getWptList().size();i++)
		{
			listWptTitles.add(TFT.getWptList().get(i).getName());
		}
		CharSequence items[] =listWptTitles.toArray(new String[listWptTitles.size()]);

		AlertDialog.Builder alert = new AlertDialog.Builder(parentContext).setTitle(R.string.tt_wpt_number).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	itemSelected = whichButton;
         }});
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				// Any value outside the list, such as the -1 left by a cancel, falls back to the
				// first row, which is the one shown as checked.
				if (itemSelected < 0 || itemSelected >= TFT.getWptList().size()) { itemSelected =0 ; }		
				callFunction(_function,itemSelected,_wpt);
			 }        	 
		});
		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				Toast.makeText(parentContext, "Cancel", Toast.LENGTH_SHORT).show();
				dialog.cancel();
				itemSelected=-1;	
			 }
		});
		alert.show();
	}
	
	
	/**
	 * Only function 1 does anything: it shows the distance from _wpt to waypoint _param, formatted
	 * in the preferred units.
	 */
	public void callFunction(final int _fun, final int _param, final Waypoint _wpt){
		// 1: distance between the pressed point and the selected waypoint
		if(_fun==1)
			Toast.makeText(parentContext, parentContext.getResources().getString(R.string.tv_lp_distance)+
					": "+KPIManager.formatDistanceVal(_wpt.getLocation().distanceTo(TFT.getWptList().get(_param).getLocation()),TFT.getPreferenceUnitsType()).getFullValue(),Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Long-press handler used while a chart is being calibrated. It asks for the typed coordinates
	 * of the current calibration point and places that point at the pressed spot, given as
	 * percentages of the span between corners 0 and 2. Point 0 is followed by point 2; after point
	 * 2 the calibration is checked and written, and the map reloaded.
	 */
	public Dialog showDialogLongClickCalibration(final Waypoint _wpt, float _relWidth, float _relHeight)
	{
		Calibration mCal = TFT.mMapViewController.getNauticalChart().getCalibration();
		AlertDialog.Builder alertDlgBldr 	= new AlertDialog.Builder(parentContext);
		LinearLayout alertLayout 			= new LinearLayout(parentContext);
		final float relX=_relWidth;
		final float relY=_relHeight;

		CharSequence title = "";
		CharSequence msg = "";
		// Only points 0 and 2 have texts; any other current point leaves title and message empty.
		switch(mCal.getCurCalPt()){
		case 0: //Top left corner
			title=parentContext.getResources().getString(R.string.st_calibrating_point_ul);
			msg=parentContext.getResources().getString(R.string.st_calibrating_point_ul_desc);
			break;
		case 2: //Bottom right corner
			title=parentContext.getResources().getString(R.string.st_calibrating_point_lr);
			msg=parentContext.getResources().getString(R.string.st_calibrating_point_lr_desc);
			break;			
		}

		alertLayout.setOrientation(LinearLayout.VERTICAL);
	    View coordContentCP = LayoutInflater.from(parentContext).inflate(R.layout.alert_dialog_calibrate_coordinates_complete_entry, null);
	    alertDlgBldr.setView(coordContentCP);
	    alertLayout.addView(coordContentCP);
	    
	    TextView calDesc = (TextView)coordContentCP.findViewById(R.id.tv_desc_calibration);
	    calDesc.setText(msg);

	    Button btOk =(Button)coordContentCP.findViewById(R.id.bt_calibration_ok);
	    btOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	double newLatitude 	= 1f;
            	double newLongitude = 1f;

            	EditText etLatitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_degrees);
            	EditText etLatitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_minutes);
            	EditText etLatitudeSecondsCP = (EditText) coordContentCP.findViewById(R.id.et_latitude_seconds);
            	Spinner sp_latCP 			= (Spinner) coordContentCP.findViewById(R.id.sp_lat);
            	
			    EditText etLongitudeDegressCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_degrees);
			    EditText etLongitudeMinutesCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_minutes);
			    EditText etLongitudeSecondsCP = (EditText) coordContentCP.findViewById(R.id.et_longitude_seconds);
			    
			    Spinner sp_lonCP 			= (Spinner) coordContentCP.findViewById(R.id.sp_lon);

			    boolean inputError = false;
            	try {
            		newLatitude 	= Double.valueOf(etLatitudeDegressCP.getText().toString()).doubleValue()
            						+(Double.valueOf(etLatitudeMinutesCP.getText().toString()).doubleValue())/60
            						+(Double.valueOf(etLatitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())/3600;
            		if(sp_latCP.getSelectedItemPosition()>0){
            			newLatitude = -1*newLatitude;
            		}

            		newLongitude 	= Double.valueOf(etLongitudeDegressCP.getText().toString()).doubleValue()
	            					+(Double.valueOf(etLongitudeMinutesCP.getText().toString()).doubleValue())/60
	            					+(Double.valueOf(etLongitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())/3600;
		    		if(sp_lonCP.getSelectedItemPosition()>0){
		    			newLongitude = -1*newLongitude;
		    		}
            		
            	}
            	catch (Exception e) {
            		inputError = true;
		    		e.printStackTrace();
		    	}
            	
			    // Same validation as the complete-format waypoint editor: every field must parse
			    // and stay within 90 or 180 degrees and 60 minutes or seconds.
			    if(inputError ||
			    		(Math.abs(Double.valueOf(etLatitudeDegressCP.getText().toString()).doubleValue())>90) || 
			    		(Math.abs(Double.valueOf(etLatitudeMinutesCP.getText().toString()		).doubleValue())>60) ||
			    		(Math.abs(Double.valueOf(etLatitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())>60) ||
			    		(Math.abs(Double.valueOf(etLongitudeDegressCP.getText().toString()).doubleValue())>180) ||
			    		(Math.abs(Double.valueOf(etLongitudeMinutesCP.getText().toString()).doubleValue())>60) ||
			    		(Math.abs(Double.valueOf(etLongitudeSecondsCP.getText().toString().replace(",", ".")).doubleValue())>60)){
	            		Toast.makeText(parentContext.getApplicationContext(),
			            parentContext.getString(R.string.st_coord_input_error),
			            Toast.LENGTH_LONG).show();
			    } else {
			    	Location mLoc = new Location("dummyLocation");
			    	mLoc.setLatitude(newLatitude);
			    	mLoc.setLongitude(newLongitude);
			    	
			    	ChartPoint corner1 = mCal.getCalCorner(0);
			    	ChartPoint corner3 = mCal.getCalCorner(2);
			    	// Pixel position: the span between the corners times the percentage, added to
			    	// the new point's starting x and y. Example: corners at x 100 and 900 with
			    	// relX 25 give 800 * 25 / 100 = 200.
			    	int bmWidth=corner3.getX()-corner1.getX();
			    	int bmHeight=corner3.getY()-corner1.getY();
			    	
			    	ChartPoint cPt = new ChartPoint();
			    	cPt.setX((int)(cPt.getX()+bmWidth*relX/(float)100));
			    	cPt.setY((int)(cPt.getY()+bmHeight*relY/(float)100));
			    	cPt.setLoc(mLoc);
			    	mCal.setCalPt(cPt, mCal.getCurCalPt());
			    	Log.d("TFT", "DialogManager. showDialogLongClickCalibration Pt: "+mCal.getCurCalPt()+" X:"+cPt.getX()+" Y:"+cPt.getY()+" Lat:"+cPt.getLoc().getLatitude()+" Lon:"+cPt.getLoc().getLongitude());
			    	
			    	switch(mCal.getCurCalPt()){
			    	case 0: //Top left corner
			    		// After the first point, a marker waypoint is created at the pressed
			    		// location and flagged as a calibration waypoint, and the calibration
			    		// moves on to point 2.
			    		TFT.newLatitude 	= _wpt.getLatitude();
			    		TFT.newLongitude 	= _wpt.getLongitude();
			    		TFT.selWptName 	= "Calib. Pt1";
			    		TFT.createWpt(2);
			    		TFT.getWpt(TFT.getWptListSize()-1).setCalibrationWpt(true);
			    		mCal.setCurCalPt(2);
			    		break;
			    	case 2: //Bottom right corner
			    		if(TFT.getWptListSize()>0){
			    			// Once point 2 is entered, the first flagged calibration waypoint is
			    			// removed, and the loop stops at that first match.
			    			for(int i=0; i<TFT.getWptListSize();i++){
			    				if(TFT.getWpt(i).isCalibrationWpt()){
			    					TFT.deleteWaypoint(i);
			    					break;
			    				}
			    			}
			    		}
			    	    // As in the manual calibration dialog, point 2 must lie at a bearing
			    	    // strictly between 0 and 180 from point 0 before the file is written and
			    	    // the map reloaded.
			    	    float bearing = mCal.getCalPt(0).getLoc().bearingTo(mCal.getCalPt(2).getLoc());
			    	    if(!(bearing>0 && bearing<180)){
			    	    	Toast.makeText(parentContext, "Error calibrating map, Point1 must be northern eastern from Point2", Toast.LENGTH_LONG).show();
			    	    } else {
				    		if(mCal.writeCalibrationFile()){
				    			Toast.makeText(parentContext, "Calibration Ok, opening Custom Map in calibrated coordinates", Toast.LENGTH_LONG).show();
								TFT.performCustomMapLoad(mCal.getMapFileName());
				    		}
			    	    }
			    		break;			    		
			    	}
			    	}
	    		// The popup closes on every path, including an input error, so the point has to be
	    		// long-pressed again.
	    		popUpWindow.cancel();
			}
		});
		
	    alertDlgBldr.setTitle(title).setView(alertLayout);
		popUpWindow=alertDlgBldr.show();
		
		return null;
		
	}
	
	/**
	 * Maps the waypoint administration list: 0 opens the file explorer for waypoints, and 1 to 4
	 * open the save, rename, delete and modify steps.
	 */
	private void handleAdminWpt(int _option){
		switch(_option)
		{
		case 0: //Load Wpts -> Open Folder
			try {
				Intent i = new Intent(parentContext, FileExplorer.class);
				TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE);
			} catch (Exception e) {
				Toast.makeText(parentContext, "Error opening File Explorer", Toast.LENGTH_SHORT).show();
			}
			TFT.hideButtonBar();
			break;
		case 1: //Save Wpt
			showDialog(Constants.DIALOG_SAVE_WPT);
			break;
		case 2://Re-name Wpt
			// Rename opens only when validateWpts accepts the list with argument 1.
			if(TFT.validateWpts(parentContext.getApplicationContext(),1))
			{
				showDialog(Constants.DIALOG_RENAME_WPT);
			}
			break;
		case 3: //Delete Wpt
			TFT.deleteWpts();
			break;
		case 4: //Modify Wpt
		    showDialog(Constants.DIALOG_MODIFY_WPT);
			break;
		}
	}
	
	private void handleGrlAdmin(int _option){
		switch(_option)
		{
		case 0: //Save navigation
			showDialog(Constants.DIALOG_GRL_SAVE);
			break;
		case 1: //Delete navigation
			showDialog(Constants.DIALOG_GRL_DELETE);
			break;
		}
	}
	
	protected void handleAdminTrk(int _option){
		switch(_option)
		{
		case 0: //Save track
			showDialog(Constants.DIALOG_SAVE_TRK);
			break;
		case 1: //Delete Track
	    	// The confirmation cannot be dismissed by the back key, so only yes or no closes it.
	    	final Dialog dialogDltTrk = new AlertDialog.Builder(parentContext).setMessage(parentContext.getResources().getString(R.string.tt_delete_trk))
	    			.setCancelable(false)
	    			.setPositiveButton(parentContext.getResources().getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					TFT.mTrackMgr.deleteTrack();
							TFT.setTrkPtListIndex(0);
							TFT.myBoat.setMaxSpeed(0); //Reset Max Speed (destroyed as well when drop)			    		
	    	    			TFT.hideButtonBar();
	    	        	}	
	    			})
	    			.setNegativeButton(parentContext.getResources().getString(R.string.bt_no), new AlertDialog.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    			    	dialogCancelMsg();
	    				}
	    			}).create();
	    			dialogDltTrk.show();
			break;
		case 2: //Statistics 
			// Statistics need at least one recorded point; otherwise a toast reports that there is
			// no track.
			if(TFT.mTrackMgr.getTrackSize()>0)
				showTrackStats(true,0);			
			else {
				Toast.makeText(parentContext, 
						parentContext.getResources().getString(R.string.st_error_no_trk), 
						Toast.LENGTH_LONG).show();
			}
			TFT.hideButtonBar();
			break;
		case 3: //Select track Color
    		// The picker receives -1 here, while the loaded-track paths pass a track index.
    		TrackColorPicker mFP = new TrackColorPicker(parentContext, TFT, -1);
    		mFP.loadPicker();
			break;
		case 4: //Share Track
			// Shares the report built by getFullReport through the intent that ShareManager
			// creates.
			TFT.startActivity(ShareManager.createShareIntent(TFT.myKPIMgr.getFullReport()));
			break;
		default:
			break;
		}
	}
	
	private void openTrack(){
		try {
			Intent i = new Intent(parentContext, FileExplorer.class);
			TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE_TRK);
		} catch (Exception e) {
			Toast.makeText(parentContext, "Error opening File Explorer", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With more than one loaded track, a chooser opens with option 0, 1 or 2. With exactly one,
	 * the action runs on track 0 directly, and with none nothing happens.
	 */
	public void handleAdminLoadedTrk(int _option)
	{
		switch(_option)
		{
		case 0: //Load track
			openTrack();
			TFT.hideButtonBar();
			break;
		case 1: //Loaded track statistics
			if(TFT.mLoadedTracksMgr.size()>1)
			{
				showDialog(Constants.DIALOG_LOADED_TRK_LIST, 0);
			}
			else // If just 1 track loaded, no need to ask for track number
				if(TFT.mLoadedTracksMgr.size()==1)
				{
	    				showTrackStats(false,0);			    	    			
				}
			break;
		case 2: //Loaded track color
			if(TFT.mLoadedTracksMgr.size()>1)
			{
				showDialog(Constants.DIALOG_LOADED_TRK_LIST, 1);
			}
			else // If just 1 track loaded, no need to ask for track number
				if(TFT.mLoadedTracksMgr.size()==1)
				{
					selectedTrack=0;
		    		TrackColorPicker mFP = new TrackColorPicker(parentContext, TFT, selectedTrack);
		    		mFP.loadPicker();
				}
			break;
		case 3: //Remove loaded track
			if(TFT.mLoadedTracksMgr.size()>1)
			{
				showDialog(Constants.DIALOG_LOADED_TRK_LIST, 2);
			}
			else // If just 1 track loaded, no need to ask for track number
				if(TFT.mLoadedTracksMgr.size()==1)
				{
					if(TFT.mLoadedTracksMgr.removeTrackManager(0,parentContext)==0)
		    			TFT.myView.removeTrackStartOverLay(TFT.mLoadedTracksMgr, parentContext);
					TFT.hideButtonBar();
				}
			break;
		}
	}
	
	/**
	 * Runs the route action for a list position through the RTE_ constants, and hides the button
	 * bar after every option.
	 */
	public void handleAdminRte(int _option)
	{
		switch(_option)
		{
		case RTE_CREATE: //Create
			// A route needs waypoints and cannot be redefined while one is active.
			if(TFT.myWpt.size()>0){
				if(!TFT.mRouteMgr.isRouteActive()){
		    		showDialog(Constants.DIALOG_RTE_SEL_WPT);
				} else {
					Toast.makeText(parentContext.getApplicationContext(), R.string.st_stop_route_first, Toast.LENGTH_SHORT).show();					
				}
			} else {
				Toast.makeText(parentContext, R.string.st_err_rte_def, Toast.LENGTH_SHORT).show();					
			}
			break;
		case RTE_LOAD: //Load
			try {
				if(TFT.mRouteMgr.isRouteActive()){
					showDialog(Constants.DIALOG_RTE_DELETE_LOAD);
				} else {
					Intent i = new Intent(parentContext, FileExplorer.class);
					TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE_RTE);
				}
			} catch (Exception e) {
				Toast.makeText(parentContext, "Error opening File Explorer", Toast.LENGTH_SHORT).show();
			}
			TFT.hideButtonBar();
			break;
		case RTE_SAVE: //Save
			showDialog(Constants.DIALOG_SAVE_RTE);
			break;
		case RTE_STATS: //Statistics
			showDialog(Constants.DIALOG_STAT_RTE);
			break;			
		case RTE_START: //Start
			if(!TFT.mRouteMgr.isRouteActive()){
				TFT.startRoute();				
			} else {
				Toast.makeText(parentContext.getApplicationContext(), R.string.st_already_started, Toast.LENGTH_SHORT).show();					
			}
			break;
		case RTE_COLOR: //Route Color
			// The route color uses the two-argument picker, and selectedTrack is reset to 0 first.
			selectedTrack=0;
    		TrackColorPicker mFP = new TrackColorPicker(parentContext, TFT);
    		mFP.loadPicker();
			break;			
		case RTE_DELETE: //Delete
			// An active route is stopped and navigation ended before the route is deleted.
			if(TFT.mRouteMgr.isRouteActive()){
				TFT.mRouteMgr.stopRoute();
				TFT.simpleStateMachine(TheFastTrackActivity.STOP_NAV_EV);
			}
			TFT.mRouteMgr.deleteRoute();
			break;
		case RTE_NEXT: //Next
			if(TFT.mRouteMgr.isRouteActive()){
				// moveToNextWpt returns false at the end of the route. Otherwise the new current
				// route waypoint becomes the destination and DEST_WPT_EV is raised; RTE_PREV works
				// the same way backwards.
				if(!TFT.mRouteMgr.moveToNextWpt()){
					Toast.makeText(parentContext.getApplicationContext(), R.string.st_already_last_wpt, Toast.LENGTH_SHORT).show();					
				} else {
					TFT.wptNumber=TFT.mRouteMgr.getCurrentRouteWpt();
					TFT.simpleStateMachine(TheFastTrackActivity.DEST_WPT_EV);	
				}
			} else {
				Toast.makeText(parentContext.getApplicationContext(), R.string.st_start_route_first, Toast.LENGTH_SHORT).show();					
			}
			break;
		case RTE_PREV: //Previous
			if(TFT.mRouteMgr.isRouteActive()){
				if(!TFT.mRouteMgr.movetToPrevWpt()){
					Toast.makeText(parentContext.getApplicationContext(), R.string.st_already_first_wpt, Toast.LENGTH_SHORT).show();					
				} else {
					TFT.wptNumber=TFT.mRouteMgr.getCurrentRouteWpt();
					TFT.simpleStateMachine(TheFastTrackActivity.DEST_WPT_EV);	
				}
			} else {
				Toast.makeText(parentContext.getApplicationContext(), R.string.st_start_route_first, Toast.LENGTH_SHORT).show();					
			}
			break;			
		case RTE_STOP: //Stop
			if(TFT.mRouteMgr.isRouteActive()){
				TFT.mRouteMgr.stopRoute();
				TFT.simpleStateMachine(TheFastTrackActivity.STOP_NAV_EV);
			}
			break;			
		}
		TFT.hideButtonBar();

	}
	/**
	 * Applies a cartography choice: it marks the map as moved, switches the source by the MAP_
	 * constant, then saves preferences and hides the button bar for every option.
	 */
	private void handleMapSelAdmin(int _option){
		TFT.setMapMoved(true);
		switch(_option){
		case Constants.MAP_GOOGLE_V1:
		case Constants.MAP_GOOGLE_SAT_V1:

			// The two V1 options share one view type and differ only in osmMapType, so the
			// previous value is kept to detect a switch between them.
			int prevMap = TFT.mSharedPreferenceManager.osmMapType;

			if(_option==Constants.MAP_GOOGLE_V1)
				TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_GOOGLE_V1;
			else
				TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_GOOGLE_SAT_V1;

				// The map is rebuilt only when it is visible and either shows another view type or
				// the other of the two options was chosen. A map that is on is deactivated and
				// reactivated around the type change.
				if(TFT.mMapViewController.isVisible() && (TFT.mMapViewController.getCurrentMapViewType() != Constants.MAP_GOOGLE_V1 || prevMap != _option)){
					if(TFT.mapOn){
						TFT.desactivateMap();
						TFT.mMapViewController.setCurrentMapViewType(Constants.MAP_GOOGLE_V1);		    			
						TFT.activateMap(true);
					} else {
						TFT.mMapViewController.setCurrentMapViewType(Constants.MAP_GOOGLE_V1);
					}
				} else {
					TFT.mMapViewController.setCurrentMapViewType(Constants.MAP_GOOGLE_V1);
				}

			TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_GOOGLE_V1;
			TFT.mMapViewController.disableCustomMap();

			break;
		// A saved map is chosen in the map explorer, and the result returns under
		// EXPLORER_REQUEST_CODE_OPEN_MAP.
		case Constants.MAP_SAVED_MAP:
			
			  
			try {
				Intent i = new Intent(parentContext, MapExplorer.class);
				i.putExtra("Directory", Constants.DOWNLOAD_MAPS_DIR);
				TFT.startActivityForResult(i,Constants.EXPLORER_REQUEST_CODE_OPEN_MAP);
			} catch (Exception e) {
				Toast.makeText(parentContext, "Error opening Map Explorer " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			TFT.hideButtonBar();

			break;
		case Constants.MAP_OSM:

			// Each tile option records its own osmMapType but stores the cartography as MAP_OSM,
			// then restarts the view without a weather overlay.
			TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM;
			TFT.mMapViewController.startOSM(false, -1);
			TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
			TFT.mMapViewController.disableCustomMap();

			break;
		case Constants.MAP_OSM_SEA:

			TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM_SEA;
			TFT.mMapViewController.startOSM(false, -1);
			TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
			TFT.mMapViewController.disableCustomMap();

			break;
		case Constants.MAP_OSM_CYCLING:

			TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM_CYCLING;
			TFT.mMapViewController.startOSM(false, -1);
			TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
			TFT.mMapViewController.disableCustomMap();

			break;
		// These only open a further dialog, and the saveValues below runs before the user answers
		// it.
		case Constants.MAP_CUSTOM:
			showDialog(Constants.DIALOG_CUSTOM_MAP_OPTIONS);
			break;
			
		case Constants.MAP_OPEN_WEATHER: 
			showDialog(Constants.DIALOG_WEATHER_MAP_SELECT);
			break;

		}
		
		TFT.mSharedPreferenceManager.saveValues();

		TFT.hideButtonBar();
		Log.d("TFT", "DialogManager. handleMapSelAdmin: "+TFT.mSharedPreferenceManager.osmMapType);
	}

	/**
	 * Starts the tile view with the chosen weather overlay, then records plain MAP_OSM as both
	 * cartography and map type. When a network is available, a toast warns that loading may take
	 * long.
	 */
	private void handleWeatherMapSelAdmin(int _option){
		
		switch(_option){
		case Constants.WEATHER_MAP_PRECIPITATION:
			TFT.mMapViewController.startOSM(true, Constants.WEATHER_MAP_PRECIPITATION);
			break;
		case Constants.WEATHER_MAP_PRESSURE:
			TFT.mMapViewController.startOSM(true, Constants.WEATHER_MAP_PRESSURE);
			break;
		case Constants.WEATHER_MAP_WIND:
			TFT.mMapViewController.startOSM(true, Constants.WEATHER_MAP_WIND);
			break;
		}
		if(Connectivity.isNetworkAvailable(TFT))
			Toast.makeText(parentContext.getApplicationContext(), parentContext.getResources().getString(R.string.st_advice_long_load), Toast.LENGTH_LONG).show();
		TFT.mSharedPreferenceManager.mapCartography=Constants.MAP_OSM;
		TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM;
		TFT.mMapViewController.disableCustomMap();
	}
		
	/**
	 * Both options open the file explorer filtered by the jpg or png extension pattern, with
	 * different request codes.
	 */
	private void handleCustomMapOption(int _option){
		TFT.setMapMoved(true);
		Intent i0;
		switch(_option){
		case 0: //Load Custom Map
			i0 = new Intent(parentContext, FileExplorer.class);
			i0.putExtra("Extension", "(jpg|png)$");
			TFT.startActivityForResult(i0,Constants.EXPLORER_REQUEST_CODE_CUSTOM_MAP);
			break;
		case 1: //Calibrate Custom Map
			// Calibration needs two waypoints because the calibration dialog ties two of them to
			// pixel points.
			if(TFT.getWptListSize()<2){
				Toast.makeText(parentContext.getApplicationContext(), 
						parentContext.getResources().getString(R.string.st_ins_wpt_ttl), Toast.LENGTH_LONG).show();
			} else {
				i0 = new Intent(parentContext, FileExplorer.class);
				i0.putExtra("Extension", "(jpg|png)$");
				TFT.startActivityForResult(i0,Constants.EXPLORER_REQUEST_CODE_CALIBRATE_CUSTOM_MAP);
			}
			break;
		}
	}
	
	
	/**
	 * Short cancel toast used by most negative buttons.
	 */
	private void dialogCancelMsg(){
		Toast.makeText(parentContext.getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
	}


	/**
	 * Exit dialog: every button closes it and finishes the activity, and the improve and rate
	 * buttons also store showMessageAgain as false in the default preferences.
	 */
	public void showGoodBye(){
		final SharedPreferences prefs  =  	PreferenceManager.getDefaultSharedPreferences(TFT);
	    final Dialog dialogGoodbye = new Dialog(TFT);
    	dialogGoodbye.requestWindowFeature(Window.FEATURE_NO_TITLE);
   	    dialogGoodbye.setContentView(R.layout.good_bye);
	    WindowManager.LayoutParams wmlp = dialogGoodbye.getWindow().getAttributes();
	    wmlp.windowAnimations = R.style.DialogAnimation;
			
		Typeface tf = Typeface.createFromAsset(TFT.getAssets(),"fonts/OpenSans-Regular.ttf");
		TextView tvPrimary= (TextView) dialogGoodbye.findViewById(R.id.tv_goodbye_primary);
		TextView tvSecondary= (TextView) dialogGoodbye.findViewById(R.id.tv_goodbye_secondary);
		tvPrimary.setTypeface(tf);
		tvSecondary.setTypeface(tf);
		// The sea profile replaces the image; other profiles keep the layout's image.
		if(TFT.mProfileManager.getProfile()==ProfileManager.SEA)
			((ImageView)dialogGoodbye.findViewById(R.id.iv_good_bye)).setImageResource(R.drawable.good_bye_sea);
		
   	    Button btGoodbyeLater=(Button)dialogGoodbye.findViewById(R.id.bt_goodbye_later);
   	    btGoodbyeLater.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogGoodbye.cancel();
				TFT.finish();				
			}
		});   	    
   	    
   	    Button btGoodbyeImprove=(Button)dialogGoodbye.findViewById(R.id.bt_goodbye_improve);
   	    btGoodbyeImprove.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Errors from the mail intent are caught and shown as a toast, so the preference
			    // write and finish below still run.
			    try {
			    	Intent i = new Intent(Intent.ACTION_SEND);  
			    	i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@apps.example"});
			    	i.putExtra(Intent.EXTRA_SUBJECT, TFT.getApplicationContext().getPackageName()+" "+TFT.getResources().getString(R.string.bt_improvement)+"!");
			    	i.setType("plain/text");
			    	TFT.startActivity(i); 
			    } catch(Exception e) {
			    	Toast.makeText(TFT, e.getMessage(), Toast.LENGTH_SHORT).show();
			    } 

			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("showMessageAgain", false);
			    editor.commit();
			    dialogGoodbye.cancel();
			    TFT.finish();
			    
			}
		});   	    

   	    
   	    Button btGoodbyeRate=(Button)dialogGoodbye.findViewById(R.id.bt_goodbye_rate);
   	    btGoodbyeRate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			      Uri uri = Uri.parse("market://details?id=" + TFT.getApplicationContext().getPackageName());
			      Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			      // The store app intent is used when some activity resolves it; otherwise the
			      // store web page opens.
			      if (TFT.getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) 
			      {
					TFT.startActivity(rateAppIntent);
			      }
			      else {
						Intent rateAppIntent1 = new Intent(Intent.ACTION_VIEW);
						rateAppIntent1.setData(Uri.parse("https://play.google.com/store/apps/details?id="
								+ TFT.getApplicationContext().getPackageName() + "&write_review=true"));
						TFT.startActivity(rateAppIntent1);
			        }

			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("showMessageAgain", false);
			    editor.commit();			    
			    dialogGoodbye.cancel();
			    TFT.finish();

			}
		});   	    


	    dialogGoodbye.show();
	}
	
	/**
	 * Shows statistics for the current track when _currentTrk is true, and otherwise for loaded
	 * track _option, using a fresh KPIManager over that track.
	 */
	public void showTrackStats(boolean _currentTrk, int _option){
		KPIManager _mKPIMgr;
		TrackManager _mTrkMgr;

		if(!_currentTrk){
			_mTrkMgr=TFT.mLoadedTracksMgr.getTrackManager(_option);
		}
		else
		{
			_mTrkMgr=TFT.mTrackMgr;
		}
		
		_mKPIMgr=new KPIManager(TFT, _mTrkMgr);
		

		final Dialog mDialog = new Dialog(TFT);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.track_statistics_alert);
	    WindowManager.LayoutParams wmlp = mDialog.getWindow().getAttributes();
	    wmlp.windowAnimations = R.style.DialogAnimation;

	    TextView tvStatsTitle = (TextView)mDialog.findViewById(R.id.tvTrkName);
        tvStatsTitle.setText(!_currentTrk?TFT.mLoadedTracksMgr.getTrackManager(_option).getName():TFT.getResources().getString(R.string.st_current_track));

		TextView 	tvSartTime			= (TextView)	mDialog.findViewById(R.id.tvSartTime);
		TextView 	tvDuration			= (TextView)	mDialog.findViewById(R.id.tvTrackDuration);
		TextView 	tvDistance			= (TextView)	mDialog.findViewById(R.id.tvDistance);
		TextView 	tvEfectiveDistance	= (TextView)	mDialog.findViewById(R.id.tvEfectiveDistance);
		TextView 	tvMaxSpeed			= (TextView)	mDialog.findViewById(R.id.tvMaxSpeed);
		TextView 	tvAvgSpeed			= (TextView)	mDialog.findViewById(R.id.tvAvgSpeed);
		TextView 	tvEffectiveSpeed	= (TextView)	mDialog.findViewById(R.id.tvEffectiveSpeed);
		TextView 	tvMvmntTime			= (TextView)	mDialog.findViewById(R.id.tvTrackMvmnt);
		TextView 	tvMvmntSpeed		= (TextView)	mDialog.findViewById(R.id.tvAvgMvmntSpeed);
		TextView 	tvElevationMax		= (TextView)	mDialog.findViewById(R.id.tvElevationMax);
		TextView 	tvElevationMin		= (TextView)	mDialog.findViewById(R.id.tvElevationMin);
		TextView 	tvElevationAsc		= (TextView)	mDialog.findViewById(R.id.tvAscent);
		TextView 	tvElevationDesc		= (TextView)	mDialog.findViewById(R.id.tvDescent);
		
		// Elevation rows and labels are hidden when the preference is off, though their values are
		// still filled below.
		if(!TFT.getPreferenceShowElevationMetrics()){
			tvElevationMax	.setVisibility(View.GONE);
			mDialog.findViewById(R.id.tvElevationMaxLabel).setVisibility(View.GONE);	
			tvElevationMin	.setVisibility(View.GONE);
			mDialog.findViewById(R.id.tvElevationMinLabel).setVisibility(View.GONE);
			tvElevationAsc	.setVisibility(View.GONE);
			mDialog.findViewById(R.id.tvAscentLabel).setVisibility(View.GONE);
			tvElevationDesc	.setVisibility(View.GONE);
			mDialog.findViewById(R.id.tvDescentLabel).setVisibility(View.GONE);
		}
		
		tvSartTime.setText(StringFormaters.longToTime(_mTrkMgr.getStartTime()));
		
		KPI mKPI=new KPI();
		// Each row shows the KPI's value and unit joined by a space.
		mKPI=_mKPIMgr.getKPI(Constants.KPI_TIME_TOTAL);	tvDuration.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_DIST_TOTAL);	tvDistance.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_DIST_EFFECT);	tvEfectiveDistance.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_SPEED_MAX);	tvMaxSpeed.setText(mKPI.value+" "+mKPI.unit); 
		mKPI=_mKPIMgr.getKPI(Constants.KPI_SPEED_AVG);	tvAvgSpeed.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_SPEED_EFFECT);	tvEffectiveSpeed.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_TIME_MOV);	tvMvmntTime.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_SPEED_AVG_MOV);	tvMvmntSpeed.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_ELEVATION_MAX);	tvElevationMax.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_ELEVATION_MIN);	tvElevationMin.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_ELEVATION_CUM_ASC);	tvElevationAsc.setText(mKPI.value+" "+mKPI.unit);
		mKPI=_mKPIMgr.getKPI(Constants.KPI_ELEVATION_CUM_DESC);	tvElevationDesc.setText(mKPI.value+" "+mKPI.unit);
		
		Button trackStatsOk = (Button) mDialog.findViewById(R.id.bt_track_stats_ok);
		trackStatsOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		
		Button trackChart=(Button)mDialog.findViewById(R.id.bt_track_stats_graph);
		final TrackManager manager = _mTrkMgr;
		trackChart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chart opens on the same track's points, and the statistics dialog closes.
				new LineChartAlert(parentContext, manager.getMyTrkPtList(),0, TFT, true);
				mDialog.cancel();
			}
		});

		mDialog.show();
	}
	
	/**
	 * Donation prompt: cancel only closes it and leaves the showHello preference as it was. OK
	 * opens the donation address when some activity can handle it, then sets showHello to false
	 * whether or not a page opened.
	 */
	public void showHello(){
		final SharedPreferences prefs  =  	PreferenceManager.getDefaultSharedPreferences(TFT);
	    final Dialog mDialog = new Dialog(TFT);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.hello_donation);
	    WindowManager.LayoutParams wmlp = mDialog.getWindow().getAttributes();
	    wmlp.windowAnimations = R.style.DialogAnimation;
			
		Typeface tf = Typeface.createFromAsset(TFT.getAssets(),"fonts/OpenSans-Regular.ttf");
		TextView tvPrimary= (TextView) mDialog.findViewById(R.id.tv_hello_donation);
		tvPrimary.setTypeface(tf);
		
		Button donationCancel = (Button) mDialog.findViewById(R.id.bt_hello_donation_cancel);
		donationCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		
		Button donationOk = (Button) mDialog.findViewById(R.id.bt_hello_donation_ok);
		donationOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri webpage = Uri.parse(TFT.getResources().getString(R.string.url_donate));
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				if (intent.resolveActivity(TFT.getPackageManager()) != null) {
					TFT.startActivity(intent);
				}

			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("showHello", false);
			    editor.commit();
			    mDialog.cancel();

			}
		});

		mDialog.show();
	}
}
