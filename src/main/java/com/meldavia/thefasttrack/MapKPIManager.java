/*
 * Shows a six-slot KPI table over the map and switches between two states: the table with its
 * "off" button, or a single info button. The constructor looks up the twelve label and value
 * TextViews from the activity. It then creates a KPIManager and applies the font size, so those
 * views must already be in the activity's layout. updateKPITable reads six KPI ids from the
 * activity's mapKPISelected array and fills one label/value pair per id. isVisible changes only
 * through setVisible, while isEnabled keeps the visibility from when the map view was left so
 * enterMapView can restore it.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

public class MapKPIManager {
	
	private TheFastTrackActivity mTFT;	
	private Context parentContext;
	private KPIManager myKPIMgr;
	/**
	 * Written only by exitMapView (from isVisible) and read by enterMapView; it does not itself
	 * show or hide anything.
	 */
	private boolean isEnabled= false;
	private boolean isVisible= false;
	private Button buttonKPIInfo;
	private Button buttonKPIInfoOff;
	private TableLayout tbMapKPI;
	private TextView tbRL1_1;
	private TextView tbRL2_1;
	private TextView tbRL3_1;
	private TextView tbRL1_2;
	private TextView tbRL2_2;
	private TextView tbRL3_2;
	private TextView tbRV1_1;
	private TextView tbRV2_1;
	private TextView tbRV3_1;
	private TextView tbRV1_2;
	private TextView tbRV2_2;
	private TextView tbRV3_2;

	/**
	 * The three views are cast to TableLayout and Button, so passing any other view type fails
	 * here with a ClassCastException.
	 */
	public MapKPIManager(TheFastTrackActivity _mTFT, View _res, View _button, View _buttonOff, int _fontSize) {
		mTFT=_mTFT;
		parentContext=mTFT.getApplicationContext();
		tbMapKPI= (TableLayout) _res;
		buttonKPIInfo= (Button) _button;
		buttonKPIInfoOff= (Button) _buttonOff;
		
		tbRL1_1= (TextView) mTFT.findViewById(R.id.tbRL1_1); 
		tbRL1_2= (TextView) mTFT.findViewById(R.id.tbRL1_2); 
		tbRL2_1= (TextView) mTFT.findViewById(R.id.tbRL2_1); 
		tbRL2_2= (TextView) mTFT.findViewById(R.id.tbRL2_2); 
		tbRL3_1= (TextView) mTFT.findViewById(R.id.tbRL3_1); 
		tbRL3_2= (TextView) mTFT.findViewById(R.id.tbRL3_2); 
		
		tbRV1_1= (TextView) mTFT.findViewById(R.id.tbRV1_1); 
		tbRV1_2= (TextView) mTFT.findViewById(R.id.tbRV1_2); 
		tbRV2_1= (TextView) mTFT.findViewById(R.id.tbRV2_1); 
		tbRV2_2= (TextView) mTFT.findViewById(R.id.tbRV2_2); 
		tbRV3_1= (TextView) mTFT.findViewById(R.id.tbRV3_1); 
		tbRV3_2= (TextView) mTFT.findViewById(R.id.tbRV3_2); 
		
		myKPIMgr = new KPIManager(mTFT);
		// Must run after the lookups above, because setFontSize dereferences all twelve TextViews.
		setFontSize(_fontSize);
	}
	
	public void exitMapView() {
		// Saves the visibility before hiding; calling setVisible first would always store false.
		setEnabled(isVisible);
		// _exit true also hides the info button, so nothing of this panel stays on screen.
		setVisible(false, true);
	}

	public void enterMapView() {
		// When not enabled, setVisible(false, false) still shows the info button so the user can
		// open the table.
		if (isEnabled)
			setVisible(true, false);
		else
			setVisible(false, false);
	}

	/**
	 * Toggles the panel with slide animations; the listeners do nothing, so the final state comes
	 * only from setVisible.
	 */
	public void switchVisibility() {
		Animation fadeInFromLeftAnimation = AnimationUtils.loadAnimation(parentContext.getApplicationContext(), R.anim.fade_in_left);
		fadeInFromLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {	}	
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) {	}
		});
		
		Animation fadeOutToLeftAnimation = AnimationUtils.loadAnimation(parentContext.getApplicationContext(), R.anim.fade_out_left);
		fadeOutToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {	}	
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) {	}
		});
		
		if (!isVisible) {
			// Views are made VISIBLE before the fade-in starts, so the animation has something to
			// draw.
			setVisible(true, false);
			tbMapKPI.startAnimation(fadeInFromLeftAnimation);
			buttonKPIInfoOff.startAnimation(fadeInFromLeftAnimation);
			buttonKPIInfo.startAnimation(fadeOutToLeftAnimation);
		}
		else {
			buttonKPIInfo.startAnimation(fadeInFromLeftAnimation);
			tbMapKPI.startAnimation(fadeOutToLeftAnimation);
			buttonKPIInfoOff.startAnimation(fadeOutToLeftAnimation);
			// On hiding, the fade-outs are started first and the views are set GONE straight
			// after.
			setVisible(false, false);
		}
	}
	
	/**
	 * mapKPISelected needs at least six entries; indexes 0..5 fill row 1 columns 1 and 2, then row
	 * 2, then row 3.
	 */
	protected void updateKPITable() {
		KPI mKPI= new KPI();
		
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[0]);
		tbRL1_1.setText(mKPI.name);
		tbRV1_1.setText(mKPI.getFullValue());
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[1]);
		tbRL1_2.setText(mKPI.name);
		tbRV1_2.setText(mKPI.getFullValue());
		
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[2]);
		tbRL2_1.setText(mKPI.name);
		tbRV2_1.setText(mKPI.getFullValue());
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[3]);
		tbRL2_2.setText(mKPI.name);
		tbRV2_2.setText(mKPI.getFullValue());
		
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[4]);
		tbRL3_1.setText(mKPI.name);
		tbRV3_1.setText(mKPI.getFullValue());
		mKPI= myKPIMgr.getKPI(mTFT.mapKPISelected[5]);
		tbRL3_2.setText(mKPI.name);
		tbRV3_2.setText(mKPI.getFullValue());
		

	}

	/**
	 * Labels get half the value size by integer division, e.g. fontSize 25 gives labels 12 and
	 * values 25.
	 */
	public void setFontSize (int fontSize) {
		tbRL1_1.setTextSize(fontSize/2);
		tbRL1_2.setTextSize(fontSize/2);
		tbRL2_1.setTextSize(fontSize/2);
		tbRL2_2.setTextSize(fontSize/2);
		tbRL3_1.setTextSize(fontSize/2);
		tbRL3_2.setTextSize(fontSize/2);
		
		tbRV1_1.setTextSize(fontSize);
		tbRV1_2.setTextSize(fontSize);
		tbRV2_1.setTextSize(fontSize);
		tbRV2_2.setTextSize(fontSize);
		tbRV3_1.setTextSize(fontSize);
		tbRV3_2.setTextSize(fontSize);
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * The table and off button always share one state and the info button takes the opposite,
	 * except when hiding with _exit true, which hides all three.
	 */
	public void setVisible(boolean _isVisible, boolean _exit) {
		isVisible = _isVisible;
		
		if (isVisible) {
			tbMapKPI.setVisibility(View.VISIBLE);
			buttonKPIInfoOff.setVisibility(View.VISIBLE);
			buttonKPIInfo.setVisibility(View.GONE);
		}
		else {
			tbMapKPI.setVisibility(View.GONE);
			buttonKPIInfoOff.setVisibility(View.GONE);
			buttonKPIInfo.setVisibility(! (_exit) ? View.VISIBLE : View.GONE);
		}
	}
}
