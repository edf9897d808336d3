/*
 * Shows a pop-up action dialog when a map marker is tapped, in one of two modes fixed by mType at
 * construction. The base overlay draws the items in overlayItemList, and a single tap goes to
 * onSingleTapUpHelper. That method builds a dialog from the item's title and snippet. For waypoint
 * markers, enrichView adds distance, bearing and rename, sail-to, delete and weather buttons. For
 * track-start markers, enrichViewTrackStart adds stats, colour, close and weather buttons. The
 * shown dialog is kept in popUpWindow so each button handler can dismiss it after passing the
 * tapped index on to the activity and its managers.
 */
package com.meldavia.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.TrackColorPicker;
import com.meldavia.thefasttrack.Waypoint;
import com.meldavia.util.Log;
import com.meldavia.weather.WeatherManager;
import com.meldavia.weather.WeatherManagerOpenWeather;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MyOSMItemizedOverlay extends ItemizedIconOverlay<OverlayItem> {

	//******************************************************************************************
	//******************************         VARIABLES               ***************************
	//******************************************************************************************

	//screen variables
	protected Context mContext; 

	//main objects
	TheFastTrackActivity mTFT;

	//--------------------setings
	AlertDialog popUpWindow;
	/**
	 * Selects which extra controls a tap adds; it is -1 until the constructor sets it, and a value
	 * matching neither WPT nor TrkStart leaves the dialog with only title and snippet.
	 */
	int mType = -1;


	//variables from TFT
	ArrayList<MyOSMOverlayItem> mOSMOverlayItemList;
	/**
	 * This is the same list handed to the base overlay, so it holds the markers that are drawn and
	 * indexed on tap; enrichView reads mOSMOverlayItemList by that same index, so the two lists
	 * must stay in the same order.
	 */
	ArrayList<OverlayItem> mOverlayItemList;


	//******************************************************************************************
	//******************************         METHODS               *****************************
	//******************************************************************************************

	//==========================================================================================
	//==================================          CONSTRUCTORES       ==========================
	//==========================================================================================
	public MyOSMItemizedOverlay(TheFastTrackActivity _TFT, Context context,  
			ArrayList<MyOSMOverlayItem> oSMOverlayItemList, 
			ArrayList<OverlayItem> overlayItemList, 
			int _mType) {
		// Both gesture callbacks handle nothing and return false; single taps are dealt with in
		// the onSingleTapUpHelper override instead.
		super(context, overlayItemList,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return false;
			}
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		});
		mTFT = _TFT;
		mContext = context;
		mOSMOverlayItemList = oSMOverlayItemList;
		mOverlayItemList = overlayItemList;
		mType = _mType;
	}

	//==========================================================================================
	//==================================          onSingleTapUpHelper        ===================
	//==========================================================================================
	@Override
	protected boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {
		// Alert Dialog allows you to add information during run time.
		try{
			// create an alert dialogbox. 
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			// Title and snippet come from the tapped item itself; the mode-specific builders then
			// attach a custom view below this message.
			alertDialog.setTitle(item.getTitle());
			alertDialog.setMessage(item.getSnippet());

			// 0 = waypoint on map, 3 = track start
			if (mType==ItemizedOverlayManager.WPT) enrichView(alertDialog, index);
			if (mType==ItemizedOverlayManager.TrkStart) enrichViewTrackStart(alertDialog, index);

			// show() builds and displays the dialog, and storing it here is what lets the button
			// listeners created above call popUpWindow.cancel(); they can only be clicked after
			// this assignment.
			popUpWindow = alertDialog.show();
			
		}catch (Exception e) {
			// Any failure while building, such as an index outside mOSMOverlayItemList or a
			// missing track, is only logged, and no dialog appears.
			Log.d("TFT","OSMDROID ItemizedOverlay " + e.getMessage());
		}
		// The tap is reported as consumed even when building the dialog failed.
		return true;
	}

	//==========================================================================================
	//==================================          enrichView        ============================
	//==========================================================================================
	public void enrichView(AlertDialog.Builder alertDialog, final int index){
		// The overlay index is reused as the position in mOSMOverlayItemList; the waypoint is
		// final so the button listeners can capture it.
		final Waypoint myWpt = mOSMOverlayItemList.get(index).mWpt;

		LinearLayout globalLayout = new LinearLayout(mContext);
		globalLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout alertLayout = new LinearLayout(mContext);
		alertLayout.setOrientation(LinearLayout.HORIZONTAL);

		//-----------------Distance and Bearing --------------------------
		String destInfoSt = "\t\t" + mContext.getResources().getString(R.string.tv_lp_distance) + ": "+
		mTFT.getKPIManager().getPendingDistance(mTFT.getBoat(), myWpt, mTFT.getPreferenceUnitsType()).getFullValue() +
		"\n\t\t" + mContext.getResources().getString(R.string.tv_lp_bearing) + ": "+
		Math.round(mTFT.getBoat().getLocation().bearingTo(myWpt.getLocation())) + "\u00ba\n";

		// The text above indents each line with two tabs. The KPI manager formats the distance in
		// the user's preferred units. The bearing from the boat to the waypoint comes from
		// Location.bearingTo as float degrees and is rounded to a whole number, e.g. 123.6 becomes
		// 124.
		TextView distInfo = new TextView(mContext) ;
		distInfo.setTextSize(18);
		distInfo.setTextColor(Color.WHITE);
		distInfo.setText(destInfoSt);
		globalLayout.addView(distInfo);

		//----------------------RENAME BUTTON-------------------------------------------------
		Button btRename = new Button(mContext);
		// View.getSolidColor reports 0 unless overridden, so the buttons get a transparent
		// background; passing the icon as the top compound drawable places it above the label.
		btRename.setBackgroundColor(alertLayout.getSolidColor());
		btRename.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_wpt), null, null);
		btRename.setTextColor(Color.WHITE);
		btRename.setText(mContext.getResources().getString(R.string.bt_wpt_rename));
		btRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rename and delete get both the Waypoint and the index, while sail-to needs only
				// the index.
				renameWaypoint(myWpt, index);	            	  
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btRename);

		//----------------------SAIL BUTTON-------------------------------------------------
		Button btSailTo = new Button(mContext);
		btSailTo.setBackgroundColor(alertLayout.getSolidColor());
		btSailTo.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_tgt), null, null);
		btSailTo.setTextColor(Color.WHITE);
		btSailTo.setText(mContext.getResources().getString(R.string.bt_wpt_sail_to));
		btSailTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sailToWaypoint(index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btSailTo);

		//----------------------DELETE BUTTON-------------------------------------------------
		Button btDelete = new Button(mContext);
		btDelete.setBackgroundColor(alertLayout.getSolidColor());
		btDelete.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_cancelmap), null, null);
		btDelete.setTextColor(Color.WHITE);
		btDelete.setText(mContext.getResources().getString(R.string.bt_wpt_delete));
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteWaypoint only opens a confirmation dialog; this pop-up is cancelled at
				// once, before the user answers it.
				deleteWaypoint(myWpt, index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btDelete);

		//----------------------WEATHER BUTTON-------------------------------------------------
		Button btWeather = new Button(mContext);
		btWeather.setBackgroundColor(alertLayout.getSolidColor());
		btWeather.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.weather_forecast), null, null);
		btWeather.setTextColor(Color.WHITE);
		btWeather.setText(mContext.getResources().getString(R.string.bt_wpt_weather));
		btWeather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weatherWaypoint(myWpt);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btWeather);

		// Vertical order: the distance and bearing text first, then the horizontal row of four
		// buttons.
		globalLayout.addView(alertLayout);

		alertDialog.setView(globalLayout);
	}

	//==========================================================================================
	//==================================          enrichViewTrackStart        ==================
	//==========================================================================================
	public void enrichViewTrackStart(AlertDialog.Builder alertDialog, final int index){
		// In track-start mode the index names a loaded track rather than an entry in
		// mOSMOverlayItemList. The track's first point, converted to a Waypoint, is used only as
		// the location for the weather forecast.
		final Waypoint myWpt = mTFT.getmLoadedTracksMgr().getTrackManager(index).getMyTrkPtListElement(0).getAsWaypoint();

		LinearLayout alertLayout = new LinearLayout(mContext);
		alertLayout.setOrientation(LinearLayout.HORIZONTAL);

		//----------------------STATS BUTTON-------------------------------------------------
		Button btStats = new Button(mContext);
		btStats.setBackgroundColor(alertLayout.getSolidColor());
		btStats.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_stats), null, null);
		btStats.setTextColor(Color.WHITE);
		btStats.setText(mContext.getResources().getString(R.string.bt_loaded_track_stats));
		btStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The track index is passed on together with false, whose meaning is defined by
				// showTrackStats.
				mTFT.myDialogManager.showTrackStats(false, index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btStats);

		//----------------------COLOR BUTTON-------------------------------------------------
		Button btColor = new Button(mContext);
		btColor.setBackgroundColor(alertLayout.getSolidColor());
		btColor.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_color), null, null);
		btColor.setTextColor(Color.WHITE);
		btColor.setText(mContext.getResources().getString(R.string.bt_loaded_track_color));
		btColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colour picker is built for this track index and loaded before the pop-up
				// closes.
				TrackColorPicker mFP = new TrackColorPicker(mContext,mTFT,index);
				mFP.loadPicker();
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btColor);

		//----------------------DELETE BUTTON-------------------------------------------------
		Button btDelete = new Button(mContext);
		btDelete.setBackgroundColor(alertLayout.getSolidColor());
		btDelete.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.st_bt_cancelmap), null, null);
		btDelete.setTextColor(Color.WHITE);
		btDelete.setText(mContext.getResources().getString(R.string.bt_loaded_track_close));
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The track is removed first; the track-start overlay is also removed from the map
				// view only when removeTrackManager returns 0.
				if (mTFT.getmLoadedTracksMgr().removeTrackManager(index, mContext)==0){
					mTFT.myView.removeTrackStartOverLay(mTFT.getmLoadedTracksMgr(), mContext);
				}
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btDelete);

		//----------------------WEATHER BUTTON-------------------------------------------------
		Button btWeather = new Button(mContext);
		btWeather.setBackgroundColor(alertLayout.getSolidColor());
		btWeather.setCompoundDrawablesWithIntrinsicBounds(null, 
				mContext.getResources().getDrawable(R.drawable.weather_forecast), null, null);
		btWeather.setTextColor(Color.WHITE);
		btWeather.setText(mContext.getResources().getString(R.string.bt_wpt_weather));
		btWeather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weatherWaypoint(myWpt);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btWeather);

		// Unlike enrichView there is no distance text, so the button row is the whole custom view.
		alertDialog.setView(alertLayout);
	}

	//==========================================================================================
	//==================================          renameWaypoint        ========================
	//==========================================================================================
	public void renameWaypoint(Waypoint wpt, int i){
		// dialog id depends on the degree display type
		switch (mTFT.getPreferenceDegreeType()){
		// Each coordinate display format opens its own edit dialog for the same waypoint and
		// index; a format outside these three cases opens nothing.
		case Constants.FMT_DECIMAL_DEGREES:
			mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_DEGREES, wpt, i);
			break;
		case Constants.FMT_DECIMAL_MINUTES:
			mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_MINUTES, wpt, i);
			break;
		case Constants.FMT_DECIMAL_MINUTES_SECONDS:
			mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_COMPLETE, wpt, i);
			break;
		}
	}

	//==========================================================================================
	//==================================          sailToWaypoint        ========================
	//==========================================================================================
	public void sailToWaypoint(int i){
		// Delegates entirely to the activity, keyed by the overlay index.
		mTFT.sailToWaypoint(i);
	}

	//==========================================================================================
	//==================================          deleteWaypoint        ========================
	//==========================================================================================
	public void deleteWaypoint(Waypoint wpt, final int i){
		// Confirmation step: the waypoint is removed from the map view only when OK is pressed; i
		// is final so the listener can capture it.
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(wpt.getName() + " will be deleted");
		alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mTFT.myView.deleteWaypoint(i);
				dialog.cancel();
			}
		});
		alert.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						// Cancel only dismisses the confirmation and leaves the waypoint in place.
						dialog.cancel();
					}
				});

		alert.show();
	}

	//==========================================================================================
	//==================================          weatherWaypoint        ========================
	//==========================================================================================
	public void weatherWaypoint(Waypoint wpt){
		// Preference value 0 selects the OpenWeather-backed manager and any other value selects
		// WeatherManager; either one gets the waypoint's position narrowed from double to float.
		if (mTFT.getPreferenceWeatherMapType()==0){
			WeatherManagerOpenWeather mWOW = new WeatherManagerOpenWeather(mContext);
			mWOW.retrieveWeatherForecast((float)wpt.getLatitude(), (float)wpt.getLongitude());
		}
		else{
			WeatherManager mWM = new WeatherManager(mContext);
			mWM.retrieveWeatherForecast((float)wpt.getLatitude(), (float)wpt.getLongitude());			
		}
	}



}
