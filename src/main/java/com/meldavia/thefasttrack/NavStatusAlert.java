/*
 * Builds and shows a status dialog with three rows of buttons. What the rows hold depends on the
 * activity's state and on which view opened the dialog. showNavStatusAlert stores its arguments in
 * static fields, inflates the layout, sets the title and calls setButtons. setButtons fills the
 * destination row through setDestinationButtons, wires the fixed second row, then fills the third
 * row by view type. Every helper and click listener reads those static fields instead of
 * parameters, so they must be set before any helper runs, and a later call replaces them for
 * listeners of a dialog still open. Each listener acts on the activity and then dismisses the
 * dialog.
 */
package com.meldavia.thefasttrack;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NavStatusAlert {
	// Attributes
	static Context parentContext;
	/**
	 * Together with parentContext, reassigned on every showNavStatusAlert call and read by all
	 * helpers and by click listeners when they fire.
	 */
	static TheFastTrackActivity TFT;
	/**
	 * Holds DASHBOARD, MAP or ANALYSIS below; setButtons picks the third row from it, and any
	 * other value leaves that row as the layout defines it.
	 */
	static int type;
	public static final int DASHBOARD = 0;
	public static final int MAP = 1;
	public static final int ANALYSIS = 2;

	/**
	 * _parentContext builds the dialog and supplies most resources, while _TFT is the target of
	 * every button action and supplies the state that decides the title and first row.
	 */
	public static void showNavStatusAlert(TheFastTrackActivity _TFT, Context _parentContext, int _type) {
		final Dialog dialog;

		TFT = _TFT;
		parentContext = _parentContext;
		type = _type;
		dialog = new Dialog(parentContext);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.navigation_info);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		final TextView customTitle = (TextView) dialog.findViewById(R.id.tvCustomTitle);
		// The title is computed from the activity state at the moment of opening and is not
		// refreshed while the dialog is shown.
		customTitle.setText(setTitle(TFT));
		setButtons(dialog);
		dialog.show();
	}

	/**
	 * Fills the first row from appState. Sailing with an active route gives previous, next,
	 * statistics and stop; sailing without a route gives another-waypoint and stop, with slots 13
	 * and 14 blanked. TTL gives start and stop with two blanks. Any other state offers waypoint,
	 * route, track and start as destination choices.
	 */
	private static void setDestinationButtons(final Dialog dialog) {
		TextView tvExtendDest;
		View dividerDest;
		LinearLayout buttonBarNavStatus1;

		dividerDest = dialog.findViewById(R.id.divider1);
		tvExtendDest = (TextView) dialog.findViewById(R.id.tvDestination);
		buttonBarNavStatus1 = (LinearLayout) dialog.findViewById(R.id.buttonBarNavStatus1);
		dividerDest.setVisibility(View.VISIBLE);
		tvExtendDest.setVisibility(View.VISIBLE);
		// Generic heading; only the sailing and TTL cases overwrite it, so the default case keeps
		// this text.
		tvExtendDest.setText(R.string.tv_dest_grl);
		buttonBarNavStatus1.setVisibility(View.VISIBLE);
		switch (TFT.appState) {
		case TheFastTrackActivity.SAILING_ST:
			if(TFT.mRouteMgr.isRouteActive()) {
				tvExtendDest.setText(R.string.tv_dest_rte);
				setPrevWptButton(dialog, R.id.btNavStat11);
				setNextWptButton(dialog, R.id.btNavStat12);
				setRteStatsButton(dialog, R.id.btNavStat13);
				setDestStopButton(dialog, R.id.btNavStat14);
			}
			else {
				tvExtendDest.setText(R.string.tv_dest_wpt);
				// setDestWptButton always fills slot btNavStat11, so stop must go to slot 12 here.
				setDestWptButton(dialog, parentContext.getResources().getString(R.string.bt_other_wpt));
				setDestStopButton(dialog, R.id.btNavStat12);
				hideButtons(dialog, R.id.btNavStat13);
				hideButtons(dialog, R.id.btNavStat14);
			}
			break;
		case TheFastTrackActivity.TTL_ST:
			tvExtendDest.setText(R.string.tv_dest_start);
			// In TTL the start button takes slot 11, while the default case puts it in slot 14.
			setDestStartButton(dialog, R.id.btNavStat11, parentContext.getResources().getString(R.string.bt_other_start));
			setDestStopButton(dialog, R.id.btNavStat12);
			hideButtons(dialog, R.id.btNavStat13);
			hideButtons(dialog, R.id.btNavStat14);
			break;
		default:
			setDestWptButton(dialog, parentContext.getResources().getString(R.string.bt_wpt));
			setDestRteButton(dialog);
			setDestTrkButton(dialog);
			setDestStartButton(dialog, R.id.btNavStat14, parentContext.getResources().getString(R.string.bt_start));
			break;
		}
	}

	/**
	 * Blanks a slot rather than removing it: the text is emptied and the top drawable becomes a
	 * transparent one. Visibility is untouched, so the button still occupies its place in the row.
	 * No listener is set here, so any listener from the layout stays.
	 */
	private static void hideButtons(Dialog dialog, int _id) {
		Button bt;
		
		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(_id);
		bt.setText("");
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.transp_40), null, null);
	}

	/**
	 * Row two is the same in every state: save, two track actions and track colour. Row three
	 * follows type.
	 */
	private static void setButtons(final Dialog dialog) {
		Button btSave, btDelete, btStats, btColor;

		// Runs first so the destination row is ready before the other rows are wired.
		setDestinationButtons(dialog);
		btSave = new Button(parentContext);
		btSave = (Button)dialog.findViewById(R.id.btNavStat21);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.showDialog(Constants.DIALOG_GRL_SAVE);
				dialog.dismiss();
			}
		});
		btDelete = new Button(parentContext);
		btDelete = (Button)dialog.findViewById(R.id.btNavStat22);
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminTrk(1);
				dialog.dismiss();
			}
		});
		btStats = new Button(parentContext);
		btStats = (Button)dialog.findViewById(R.id.btNavStat23);
		btStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminTrk(2);
				dialog.dismiss();
			}
		});
		btColor = new Button(parentContext);
		btColor = (Button)dialog.findViewById(R.id.btNavStat24);
		btColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colour picker is created per click with the shared context and activity; the
				// dialog closes after the picker is loaded.
				TrackColorPicker mFP = new TrackColorPicker(parentContext, TFT, -1);
				mFP.loadPicker();
				dialog.dismiss();
			}
		});
		View dividerMap = dialog.findViewById(R.id.divider3);
		TextView tvExtendMap = (TextView) dialog.findViewById(R.id.tvExtend);
		LinearLayout buttonBarNavStatus3 = (LinearLayout) dialog.findViewById(R.id.buttonBarNavStatus3);
		// MAP fills all four third-row slots, DASHBOARD only KPI and lock, and ANALYSIS adds the
		// reference-angle button, which setReferenceAngle places in slot btNavStat34.
		switch (type) {
		case DASHBOARD:
			dividerMap.setVisibility(View.VISIBLE);
			tvExtendMap.setVisibility(View.VISIBLE);
			tvExtendMap.setText(R.string.tv_extend_DB);
			buttonBarNavStatus3.setVisibility(View.VISIBLE);
			setKPIButton(dialog);
			setLockButton(dialog);
			break;
		case MAP:
			dividerMap.setVisibility(View.VISIBLE);
			tvExtendMap.setVisibility(View.VISIBLE);
			tvExtendMap.setText(R.string.tv_extend_Map);
			buttonBarNavStatus3.setVisibility(View.VISIBLE);
			setKPIButton(dialog);
			setLockButton(dialog);
			setCompassButton(dialog, R.id.btNavStat34);
			setContrastButton(dialog);
			break;
		case ANALYSIS:
			dividerMap.setVisibility(View.VISIBLE);
			tvExtendMap.setVisibility(View.VISIBLE);
			tvExtendMap.setText(R.string.tv_extend_Analysis);
			buttonBarNavStatus3.setVisibility(View.VISIBLE);
			setKPIButton(dialog);
			setLockButton(dialog);
			setReferenceAngle(dialog, R.id.btNavStat33);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the title from appState. Sailing with a route gives "<route label>, <waypoint name>";
	 * sailing without one gives "<waypoint label> <waypoint name>", joined by a space. TTL and
	 * every other state use a fixed string with no waypoint name.
	 */
	private static String setTitle(TheFastTrackActivity _TFT) {
		String title;

		switch (_TFT.appState) {
		case TheFastTrackActivity.SAILING_ST:
			if(_TFT.mRouteMgr.isRouteActive())
				title = parentContext.getResources().getString(R.string.st_nav_status_rte) + ", " + _TFT.getCurrentWptName();
			else
				title = parentContext.getResources().getString(R.string.st_nav_status_wpt) + " " + _TFT.getCurrentWptName();
			break;
		case TheFastTrackActivity.TTL_ST:
			title = parentContext.getResources().getString(R.string.st_nav_status_ttl);
			break;
		default:
			title = parentContext.getResources().getString(R.string.st_nav_status_nodest);
			break;
		}
		return(title);
	}

	/**
	 * The KPI dialog shown depends on the activity's window index when the button is tapped, not
	 * when the dialog opened.
	 */
	private static void setKPIButton(final Dialog dialog) {
		Button btKPI;

		btKPI = new Button(parentContext);
		btKPI = (Button)dialog.findViewById(R.id.btNavStat31);
		btKPI.setVisibility(View.VISIBLE);
		btKPI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For an index other than zoom, map or LCT, no dialog is shown, but the status
				// dialog is still dismissed.
				switch (TFT.getWindowIndex()) {
				case TheFastTrackActivity.INDEX_ZOOM:
					TFT.myDialogManager.showDialog(Constants.DIALOG_KPI_SELECT);
					break;
				case TheFastTrackActivity.INDEX_MAP:
					TFT.myDialogManager.showDialog(Constants.DIALOG_MAP_KPI_SELECT);			
					break;
				case TheFastTrackActivity.INDEX_LCT:
					TFT.myDialogManager.showDialog(Constants.DIALOG_LCT_KPI_SELECT);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Replaces the layout's icon and label with the lock ones, so the slot content comes from code
	 * in every view type.
	 */
	private static void setLockButton(final Dialog dialog) {
		Button btLock;

		btLock = new Button(parentContext);
		btLock = (Button)dialog.findViewById(R.id.btNavStat32);
		btLock.setVisibility(View.VISIBLE);
		btLock.setCompoundDrawablesWithIntrinsicBounds(null, TFT.getResources().getDrawable(R.drawable.st_ic_lock), null, null);
		btLock.setText(TFT.getResources().getString(R.string.bt_ic_lock));
		btLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the view's locked flag before asking the display manager to show the lock
				// state with View.VISIBLE.
				TFT.myView.setScreenLocked(true);
				TFT.mDisplayManager.lockScreen(View.VISIBLE);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Fills slot btNavStat33 with a toggle that changes the map controller's contrast status on
	 * each tap.
	 */
	private static void setContrastButton(final Dialog dialog) {
		Button btContrast;

		btContrast = new Button(parentContext);
		btContrast = (Button)dialog.findViewById(R.id.btNavStat33);
		btContrast.setVisibility(View.VISIBLE);
		btContrast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.mMapViewController.changeContrastStatus();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Always fills slot btNavStat34, the same slot its only caller passes.
	 */
	private static void setCompassButton(final Dialog dialog, int id) {
		Button btCompass;

		btCompass = new Button(parentContext);
		btCompass = (Button)dialog.findViewById(R.id.btNavStat34);
		btCompass.setVisibility(View.VISIBLE);
		btCompass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.changeCompassStatus();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Fills slot btNavStat34 and replaces its icon and text with the view-type ones; the tap opens
	 * the reference-angle type dialog.
	 */
	private static void setReferenceAngle(final Dialog dialog, int id) {
		Button btCompass;

		btCompass = new Button(parentContext);
		btCompass = (Button)dialog.findViewById(R.id.btNavStat34);
		btCompass.setVisibility(View.VISIBLE);
		btCompass.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_lct_view_type), null, null);
		btCompass.setText(TFT.getResources().getString(R.string.st_lct_view_type));
		btCompass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.showDialog(Constants.DIALOG_LCT_REF_ANGLE_TYPE);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Always uses slot btNavStat11; only the label changes between callers. The tap passes
	 * OPT_DEST_PREV_WPT to the activity's destination handler.
	 */
	private static void setDestWptButton(final Dialog dialog, final String title) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(R.id.btNavStat11);
		bt.setVisibility(View.VISIBLE);
		bt.setText(title);
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_waypoint_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.handleSelDestDialog(Constants.OPT_DEST_PREV_WPT);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Used only in the no-destination state, in slot 12; the tap opens the route admin dialog.
	 */
	private static void setDestRteButton(final Dialog dialog) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(R.id.btNavStat12);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_rte));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_route_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.showDialog(Constants.DIALOG_ADMIN_RTE);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Used only in the no-destination state, in slot 13; the tap passes 0 to the loaded-track
	 * handler.
	 */
	private static void setDestTrkButton(final Dialog dialog) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(R.id.btNavStat13);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_trk));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_track_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminLoadedTrk(0);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Slot and label come from the caller, since TTL and no-destination states place it
	 * differently.
	 */
	private static void setDestStartButton(final Dialog dialog, int id, final String title) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(id);
		bt.setVisibility(View.VISIBLE);
		bt.setText(title);
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_start_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.handleSelDestDialog(Constants.OPT_DEST_START_LINE);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Slot comes from the caller: 14 with an active route, 12 otherwise.
	 */
	private static void setDestStopButton(final Dialog dialog, int id) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(id);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_stop));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_stop_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.handleSelDestDialog(Constants.OPT_DEST_STOP);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Tap passes code 7 to the route handler, the same handler used by the previous and statistics
	 * buttons with 8 and 3.
	 */
	private static void setNextWptButton(final Dialog dialog, int id) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(id);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_next));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_next_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminRte(7);
				dialog.dismiss();
			}
		});
	}

	private static void setPrevWptButton(final Dialog dialog, int id) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(id);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_prev));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_prev_small), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminRte(8);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shown only while sailing an active route; the tap passes code 3 to the route handler.
	 */
	private static void setRteStatsButton(final Dialog dialog, int id) {
		Button bt;

		bt = new Button(parentContext);
		bt = (Button)dialog.findViewById(id);
		bt.setVisibility(View.VISIBLE);
		bt.setText(parentContext.getResources().getString(R.string.bt_statistics));
		bt.setCompoundDrawablesWithIntrinsicBounds(null, parentContext.getResources().getDrawable(R.drawable.st_ic_statistics), null, null);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TFT.myDialogManager.handleAdminRte(3);
				dialog.dismiss();
			}
		});
	}
}
