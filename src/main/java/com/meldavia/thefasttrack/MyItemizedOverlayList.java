/*
 * Holds map markers and, when one is tapped, opens a dialog showing its title and snippet. For
 * type WPT (0), the dialog adds the distance and bearing from the boat plus rename, sail-to,
 * delete and weather buttons. For type 3, it adds stats, color, close and weather buttons for a
 * loaded track. The tapped item's index is used directly into myWpt or the loaded-track manager,
 * so items must be added in the same order. popUpWindow keeps the shown dialog so each button can
 * close it after acting.
 */
package com.meldavia.thefasttrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.meldavia.weather.WeatherManager;
import com.meldavia.weather.WeatherManagerOpenWeather;

import java.util.ArrayList;
import java.util.List;

public class MyItemizedOverlayList extends ItemizedOverlay {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final static int WPT = 0;
	Context mContext;
	AlertDialog popUpWindow;
	/**
	 * Stays -1 with the two short constructors, so taps show only title and snippet; only the
	 * five-argument constructor sets myWpt and mView, which both enrich methods use.
	 */
	int mType = -1;
	List<Waypoint> myWpt;
	TheFastTrackView mView;
	
	public MyItemizedOverlayList(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}
	
	public MyItemizedOverlayList(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}
	
	public MyItemizedOverlayList(Drawable defaultMarker, Context context, int type, List<Waypoint> mWpt, TheFastTrackView mView) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		mType = type;
		myWpt = mWpt;
		this.mView = mView;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
	    // populate() runs after every add so ItemizedOverlay picks up the new size and items
	    // through createItem.
	    populate();
	}
	@Override
	protected OverlayItem createItem(int i) {
	    return mOverlays.get(i);
	}
	@Override
	public int size() {
	    return mOverlays.size();
	}
	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		AlertDialog.Builder alertDialog= new AlertDialog.Builder(mContext);
		alertDialog.setTitle(item.getTitle());
		alertDialog.setMessage(item.getSnippet());
		// The extra content is attached to the builder before show(), so the dialog is created
		// with it.
		if (mType == WPT){
			enrichView(alertDialog, index);
		}
		if (mType == 3){
			enrichViewTrackStart(alertDialog, index);
		}
		// Stored before any button can be clicked, because every button handler cancels this
		// dialog.
		popUpWindow=alertDialog.show();
		// Returning true marks the tap as handled.
		return true; 
	}
	
	/**
	 * Builds a vertical layout with the distance/bearing text on top and a horizontal row of four
	 * buttons below, then sets it as the dialog view.
	 */
	public void enrichView(final AlertDialog.Builder alertDialog, final int index) {
		LinearLayout globalLayout = new LinearLayout(mContext);
		globalLayout.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout alertLayout= new LinearLayout(mContext);
		alertLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// Distance comes from the KPIManager using the boat, the waypoint and the preferred units,
		// and bearing is Location.bearingTo from the boat to the waypoint rounded to whole
		// degrees.
		String destInfoSt= "\t\t"+mContext.getResources().getString(R.string.tv_lp_distance)+": "+mView.mTFT.getKPIManager().getPendingDistance(mView.mTFT.getBoat(),myWpt.get(index),mView.mTFT.getPreferenceUnitsType()).getFullValue()+
				"\n\t\t"+mContext.getResources().getString(R.string.tv_lp_bearing)+": "+Math.round(mView.mTFT.getBoat().getLocation().bearingTo(myWpt.get(index).getLocation()))+"º\n";
		final TextView distInfo = new TextView(mContext);
		distInfo.setTextSize(18);
		distInfo.setTextColor(Color.WHITE);
		distInfo.setText(destInfoSt);
		globalLayout.addView(distInfo);
			
		final Button btRename = new Button(mContext);
		// Each button takes the row's solid color as its background and shows its icon above the
		// text.
		btRename.setBackgroundColor(alertLayout.getSolidColor());
		btRename.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_wpt), null, null);
		btRename.setTextColor(Color.WHITE);
		btRename.setText(mContext.getResources().getString(R.string.bt_wpt_rename));
		btRename.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The waypoint is looked up again at click time with the index captured when the
				// dialog was built.
				renameWaypoint(myWpt.get(index),index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btRename);
		
		final Button btSailTo = new Button(mContext);
		btSailTo.setBackgroundColor(alertLayout.getSolidColor());
		btSailTo.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_tgt), null, null);
		btSailTo.setTextColor(Color.WHITE);
		btSailTo.setText(mContext.getResources().getString(R.string.bt_wpt_sail_to));
		btSailTo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sailToWaypoint(index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btSailTo);

		final Button btDelete = new Button(mContext);
		btDelete.setBackgroundColor(alertLayout.getSolidColor());
		btDelete.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_cancelmap), null, null);
		btDelete.setTextColor(Color.WHITE);
		btDelete.setText(mContext.getResources().getString(R.string.bt_wpt_delete));
		btDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteWaypoint(index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btDelete);

		final Button btWeather = new Button(mContext);
		btWeather.setBackgroundColor(alertLayout.getSolidColor());
		btWeather.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.weather_forecast), null, null);
		btWeather.setTextColor(Color.WHITE);
		btWeather.setText(mContext.getResources().getString(R.string.bt_wpt_weather));
		btWeather.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		weatherWaypoint(myWpt.get(index));
		    		popUpWindow.cancel();
		    	}
		});
		alertLayout.addView(btWeather);

		globalLayout.addView(alertLayout);
		alertDialog.setView(globalLayout);
	}
	
	public void enrichViewTrackStart(final AlertDialog.Builder alertDialog, final int index) {
		// Here index selects a loaded track, and its first track point becomes the waypoint used
		// for weather. This runs while the dialog is built, so the track needs at least one point.
		final Waypoint myWpt = mView.mTFT.getmLoadedTracksMgr().getTrackManager(index).getMyTrkPtListElement(0).getAsWaypoint();
		final LinearLayout alertLayout= new LinearLayout(mContext);
		alertLayout.setOrientation(LinearLayout.HORIZONTAL);
			
		final Button btStats = new Button(mContext);
		btStats.setBackgroundColor(alertLayout.getSolidColor());
		btStats.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_stats), null, null);
		btStats.setTextColor(Color.WHITE);
		btStats.setText(mContext.getResources().getString(R.string.bt_loaded_track_stats));
		btStats.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// false and index are passed straight to the dialog manager for the loaded track's
				// statistics.
				mView.mTFT.myDialogManager.showTrackStats(false,index);
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btStats);
		
		final Button btColor = new Button(mContext);
		btColor.setBackgroundColor(alertLayout.getSolidColor());
		btColor.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_color), null, null);
		btColor.setTextColor(Color.WHITE);
		btColor.setText(mContext.getResources().getString(R.string.bt_loaded_track_color));
		btColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The picker gets the track index so it can act on that loaded track.
				TrackColorPicker mFP = new TrackColorPicker(mContext, mView.mTFT, index);
				mFP.loadPicker();
				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btColor);

		final Button btDelete = new Button(mContext);
		btDelete.setBackgroundColor(alertLayout.getSolidColor());
		btDelete.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.st_bt_cancelmap), null, null);
		btDelete.setTextColor(Color.WHITE);
		btDelete.setText(mContext.getResources().getString(R.string.bt_loaded_track_close));
		btDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When removeTrackManager returns 0, the track-start overlay is also removed from
				// the map view.
				if (mView.mTFT.getmLoadedTracksMgr().removeTrackManager(index, mContext) == 0){
					mView.mTFT.myView.removeTrackStartOverLay(mView.mTFT.getmLoadedTracksMgr(), mContext);
				}
  				popUpWindow.cancel();
			}
		});
		alertLayout.addView(btDelete);

		final Button btWeather = new Button(mContext);
		btWeather.setBackgroundColor(alertLayout.getSolidColor());
		btWeather.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.weather_forecast), null, null);
		btWeather.setTextColor(Color.WHITE);
		btWeather.setText(mContext.getResources().getString(R.string.bt_wpt_weather));
		btWeather.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		weatherWaypoint(myWpt);
		    		popUpWindow.cancel();
		    	}
		});
		alertLayout.addView(btWeather);
		alertDialog.setView(alertLayout);
	}

	/**
	 * Opens the edit dialog whose id matches the preferred degree format; any other format value
	 * opens nothing.
	 */
	public void renameWaypoint(Waypoint myWpt, int index) {
		// dialog id depends on the preferred degree format
		switch (mView.mTFT.getPreferenceDegreeType()) {
		
			case Constants.FMT_DECIMAL_DEGREES:
	    	{			    	   		
	    		
	    		mView.mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_DEGREES, myWpt, index);
	    		break;
	    	}
			
			case Constants.FMT_DECIMAL_MINUTES:
	    	{		    	   		
	    		mView.mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_DECIMAL_MINUTES, myWpt, index);
	    		break;
	    	}
			
			case Constants.FMT_DECIMAL_MINUTES_SECONDS:
	    	{			    	   		
	    		mView.mTFT.myDialogManager.showDialog(Constants.DIALOG_MOD_WPT_COMPLETE, myWpt, index);
	    		break;
	    	}
	    	
		}
		
	}
	
	public void sailToWaypoint(int index){
		mView.sailToWaypoint(index);
	}
	
	// deletes the waypoints
	public void deleteWaypoint(final int index){
		// Checks index against the list before reading it. Deletion happens only when the user
		// presses OK in the confirmation, and it is done by the map view.
		if (index < myWpt.size()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle(myWpt.get(index).getName()+" will be deleted");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mView.deleteWaypoint(index);
					dialog.cancel();
				}
			});
			alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
	}
	
	public void weatherWaypoint(Waypoint wpt){
		// Preference 0 uses the OpenWeather manager, and any other value uses WeatherManager. Both
		// are given latitude and longitude narrowed to float.
		if (mView.mTFT.getPreferenceWeatherMapType() == 0) {
			WeatherManagerOpenWeather mWthrMgr = new WeatherManagerOpenWeather(mContext); 
			mWthrMgr.retrieveWeatherForecast((float)wpt.getLatitude(),(float)wpt.getLongitude());
		} else {
			WeatherManager mWthrMgr = new WeatherManager(mContext); 
			mWthrMgr.retrieveWeatherForecast((float)wpt.getLatitude(),(float)wpt.getLongitude());
		}
	}
	
	
}
