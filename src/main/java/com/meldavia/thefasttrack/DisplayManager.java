/*
 * Keeps the main activity's on-screen controls in step with app state: after init() looks the
 * views up from the activity, the start and stop methods show or hide the GPS, simulation,
 * map-connection and chronometer controls as each mode begins or ends. Most state is read from the
 * activity's fields (preferences, start line, download-map manager) rather than held here, so each
 * update reflects whatever the activity holds at call time. The start-news dialog is built by
 * showStartNews and closed by its own button listener, which also persists the news and tutorial
 * flags. getLCTViewType picks which LCT view to show from the start line, waypoint and profile.
 */
package com.meldavia.thefasttrack;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meldavia.thefasttrack.tutorial.Tutorial;
import com.meldavia.util.GPSStatus;
import com.meldavia.util.StringFormaters;

public class DisplayManager {
	

	/**
	 * Owning activity; every view lookup, resource and preference access here goes through it.
	 */
	TheFastTrackActivity mTFT;
	
	private Button buttonNavigationStatus;
	private Button buttonBoatLocation;
	private ImageView buttonSatelliteStatus;
	private TextView tvGPSPrec;	
	private TableLayout tbSimulation;
	private RelativeLayout cronoButtonBar;
	private Button btScreenLock;
	private Button btStartNewsStart;
	
	//----------------------------------------------------------------------------------------------
	
	
	public DisplayManager (TheFastTrackActivity _TFT) {
		super();
		
		mTFT = _TFT;

	}
	
	
	//---------------------------------------------------------------------------------------------
	
	public void init ()
	{
		// Lookups use the activity's content view, so init must run after that view is set and
		// before any other method here, since they all use these fields.
		buttonNavigationStatus = (Button) mTFT.findViewById(R.id.navigationStatus);
		buttonNavigationStatus.setOnClickListener(mTFT.buttonNavigationStatusListener);

		buttonBoatLocation = (Button) mTFT.findViewById(R.id.buttonBoatLocation);
		
		buttonSatelliteStatus = (ImageView) mTFT.findViewById(R.id.buttonSatelliteStatus);
       
		tvGPSPrec = (TextView) mTFT.findViewById(R.id.tvGPSPrec);
		
		tbSimulation = (TableLayout)mTFT.findViewById(R.id.tbSimulation);
		
		cronoButtonBar = (RelativeLayout)mTFT.findViewById(R.id.buttonBarCrono);
		
		btScreenLock = (Button)mTFT.findViewById(R.id.bt_screen_lock);
		
	}
	
	//----------------------------------------------------------------------------------------------

	public void updateSatelliteStatus (GPSStatus mGPS)
	{
		// Two freshness checks with separate timestamps: the text uses the time of the last
		// reading, the icon the time of the last good reading, so a precision value can still show
		// while the icon already reads failure.
		if (System.currentTimeMillis() - mGPS.getLastLectureMillis()> Constants.MAX_UPDATE_GPS_PREC_STATUS) {
			tvGPSPrec.setText(mTFT.getResources().getString(R.string.tv_DefPrec));
		} else {
			// Accuracy of the last location, formatted by StringFormaters.formatFloat with 1 as
			// its second argument and suffixed with metres.
			tvGPSPrec.setText(StringFormaters.formatFloat(mGPS.getLastLocation().getAccuracy() ,1)+"m");
		}


		if (System.currentTimeMillis() - mGPS.getLastLectureOKMillis() > Constants.MAX_GPS_CHANGE_MILLIS){
			buttonSatelliteStatus.setImageDrawable(mTFT.getResources().getDrawable(R.drawable.satellite_status_ko));
		} else {
			buttonSatelliteStatus.setImageDrawable(mTFT.getResources().getDrawable(R.drawable.satellite_status_ok));
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------

	public void updateZoomKPI ()
	{
		// visualization of buttonBarCrono
		if (!(mTFT.mSharedPreferenceManager.chronoVisible) && mTFT.myStartLine == null) {
			// Hidden only when the chrono preference is off and no start line is set; either one
			// alone shows the bar. INVISIBLE keeps its layout space.
			cronoButtonBar.setVisibility(View.INVISIBLE);
		} else {
			cronoButtonBar.setVisibility(View.VISIBLE);
		}		
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void startZoom ()
	{
		buttonSatelliteStatus.setVisibility(View.VISIBLE);
		tvGPSPrec.setVisibility(View.VISIBLE);
		// Bar visibility depends on preferences and the start line, so it is recomputed on each
		// zoom start.
		updateZoomKPI();
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void refreshConnection () {
		// Connected: connected icon plus the refresh button spinning with an endlessly repeating
		// rotation; disconnected: animation cleared and refresh button hidden. The clearAnimation
		// call is what stops it, since the repeat count is INFINITE.
		if(mTFT.myDownloadMapManager.isMapConnected()){
			mTFT.buttonMapConnection.setImageDrawable(mTFT.getResources().getDrawable(R.drawable.ic_map_connected));
			Animation rotation = AnimationUtils.loadAnimation(mTFT.getApplication(), R.anim.clockwise_refresh);
			rotation.setRepeatCount(Animation.INFINITE);
			mTFT.buttonMapConnectionRefresh.startAnimation(rotation);
			mTFT.buttonMapConnectionRefresh.setVisibility(View.VISIBLE);
		} else {
			mTFT.buttonMapConnectionRefresh.clearAnimation();
			mTFT.buttonMapConnectionRefresh.setVisibility(View.INVISIBLE);
			mTFT.buttonMapConnection.setImageDrawable(mTFT.getResources().getDrawable(R.drawable.ic_map_disconnected));
		}

		// Shown in both states; only stopRefreshConnection hides it.
		mTFT.buttonMapConnection.setVisibility(View.VISIBLE);

	}

	//-----------------------------------------------------------------------------------------------------------------

	public void stopRefreshConnection () {
		mTFT.buttonMapConnectionRefresh.clearAnimation();
		mTFT.buttonMapConnection.setVisibility(View.INVISIBLE);
		mTFT.buttonMapConnectionRefresh.setVisibility(View.INVISIBLE);
	}

	//-----------------------------------------------------------------------------------------------------------------

	public void startMap ()
	{

		// The drawable goes in the left slot of the button.
		buttonBoatLocation.setCompoundDrawablesWithIntrinsicBounds(mTFT.getResources().getDrawable(R.drawable.animate),null,null,null);
		buttonSatelliteStatus.setVisibility(View.VISIBLE);
		tvGPSPrec.setVisibility(View.VISIBLE);
		
		// Connection controls apply only to a saved map, so other map types leave them as they
		// were.
		if (mTFT.mSharedPreferenceManager.osmMapType==Constants.MAP_SAVED_MAP){
			refreshConnection();
		}
		
	}

	//-----------------------------------------------------------------------------------------------------------------

	public void stopMap ()
	{
		stopRefreshConnection();
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void startLCT ()
	{
		// LCT mode hides the GPS indicators that startMap and startZoom show.
		buttonSatelliteStatus.setVisibility(View.INVISIBLE);
		tvGPSPrec.setVisibility(View.INVISIBLE);
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void startSimulation ()
	{
		
		tbSimulation.setVisibility(View.VISIBLE);
	}

	
	//-----------------------------------------------------------------------------------------------------------------

	public void stopSimulation ()
	{
		
		tbSimulation.setVisibility(View.INVISIBLE);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	Dialog dialogStartNews = null;
	
	/**
	 * Cancels dialogStartNews, so it works only once showStartNews has created the dialog and
	 * attached this listener.
	 */
	View.OnClickListener btStartNewsStartListener =	new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			 
			btStartNewsStart.setTextColor(Color.BLUE);
			
			//Save StartNewsStatus
			mTFT.mSharedPreferenceManager.startNewsRelease = Constants.CURRENT_RELEASE;
			
			// The tutorial opens on the first press while showTutorial is set, then the flag is
			// cleared; saveValues comes after, so the release marker and the cleared flag are
			// persisted together.
			if(mTFT.mSharedPreferenceManager.showTutorial){
				Intent myIntent = new Intent(mTFT, Tutorial.class);
				mTFT.startActivity(myIntent);	
				mTFT.mSharedPreferenceManager.showTutorial = false;
			} 
			
			mTFT.mSharedPreferenceManager.saveValues();
			
			dialogStartNews.cancel();
		}
	};
	
	
	public void showStartNews (){
		
		dialogStartNews = new Dialog(mTFT, R.style.FullScreenDialog);
		// The no-title feature has to be requested before setContentView, as Android rejects
		// window features once content is set.
		dialogStartNews.requestWindowFeature(dialogStartNews.getWindow().FEATURE_NO_TITLE);  
	    dialogStartNews.setContentView(R.layout.start_news);			
		btStartNewsStart = (Button) dialogStartNews.findViewById(R.id.bt_startnews_start);
		btStartNewsStart.setOnClickListener(btStartNewsStartListener);
        
        // Font is loaded from the app assets on each call and applied only to the news text.
        Typeface tf = 
        		Typeface.createFromAsset(mTFT.getAssets(), "fonts/OpenSans-Regular.ttf");
        
        TextView tvNews = (TextView) dialogStartNews.findViewById(R.id.tv_start_news);
        tvNews.setTypeface(tf);
	    
        dialogStartNews.show();

	  }

	//----------------------------------------------------------------------------------------------

	public void lockScreen (int status)
	{
		
		// Only View.GONE hides the button; any other value, INVISIBLE included, makes it visible.
		if(status == View.GONE){
			btScreenLock.setVisibility(View.GONE);
		}
		else {
			btScreenLock.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------------------------------------------------

	public void setLockScreenBtColor (int _color)
	{
		// Only exact Color.RED picks the red lock; every other value falls back to the plain lock.
		// Both go in the top drawable slot.
		if(_color == Color.RED){
			
			btScreenLock.setCompoundDrawablesWithIntrinsicBounds(null,mTFT.getResources().getDrawable(R.drawable.ic_lock_red),null,null);
		}
		else{
			
			btScreenLock.setCompoundDrawablesWithIntrinsicBounds(null,mTFT.getResources().getDrawable(R.drawable.ic_lock),null,null);
		}
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * 
	 * Returns the view that should show the LCT
	 * @return viewTypeDestination
	 */
	public int getLCTViewType()
	{
		// 0 is returned when no branch sets a view, e.g. a LAND profile with a waypoint but no
		// destination view.
		int viewTypeDestination = 0;
		
		// Priority: an active start line wins; then an active waypoint (index 0 or more);
		// otherwise the activity's current LCT view.
		if (mTFT.myStartLine != null) {
			viewTypeDestination = Constants.LCT_VIEW_START;
		} else if (mTFT.getCurrentWpt() >= 0 ) {
			if (mTFT.getLCTViewTypeDestination() == Constants.LCT_VIEW_NONE) {
				// With a waypoint but no chosen destination view, non-LAND profiles default to the
				// wind reference angle view.
				if (mTFT.mProfileManager.getProfile()!=ProfileManager.LAND){
					viewTypeDestination = Constants.LCT_VIEW_REFERENCE_ANGLE_WIND;
				}
			} else {
				viewTypeDestination = mTFT.getLCTViewTypeDestination();
			}
		} else {
			if (mTFT.getLCTViewType() != Constants.LCT_VIEW_NONE) {
				viewTypeDestination = mTFT.getLCTViewType();
			}
		}
		return viewTypeDestination;
	}
	
	//----------------------------------------------------------------------------------------------
	
}
