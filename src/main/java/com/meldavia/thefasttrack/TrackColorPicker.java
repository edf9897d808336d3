/*
 * Opens a ColorPickerDialog bound to the route manager, the activity's current track manager or
 * one loaded track's manager, then applies the colour the dialog reports to that same manager and
 * hides the activity's button bar. The two-argument constructor targets the route; the
 * three-argument one targets a track. loadPicker must be called to show the dialog.
 */
package com.meldavia.thefasttrack;

import android.content.Context;

import com.meldavia.thefasttrack.colorpicker.ColorPickerDialog;

public class TrackColorPicker implements ColorPickerDialog.OnColorChangedListener {

	public static int TRK=0;
	public static int RTE=1;

	TheFastTrackActivity TFT;

	int trackNumber=0;  // negative is current track, 0-n is loaded track
	int type=TRK;
    Context parentContext;
	
	public TrackColorPicker(Context _parentContext, TheFastTrackActivity _TFT) {
		parentContext=_parentContext;
		TFT=_TFT;
		// trackNumber keeps its default and is ignored for routes.
		type=RTE;
	}

	public TrackColorPicker(Context _parentContext, TheFastTrackActivity _TFT, int _trackNumber) {
		parentContext=_parentContext;
		TFT=_TFT;
		trackNumber=_trackNumber;
	}
	
	public void loadPicker(){
		if (type==RTE){
			ColorPickerDialog mColorPickerDialog;
    		mColorPickerDialog = new ColorPickerDialog(parentContext, this, TFT.mRouteMgr);
    		mColorPickerDialog.show();
		}else{
			ColorPickerDialog mColorPickerDialog;
			if(trackNumber<0){
				mColorPickerDialog = new ColorPickerDialog(parentContext, this, TFT.mTrackMgr);
			}else{
				// The loaded track is looked up by index again in colorChanged, so both calls
				// depend on the list at their own time.
				mColorPickerDialog = new ColorPickerDialog(parentContext, this, TFT.mLoadedTracksMgr.getTrackManager(trackNumber));				
			}
    		mColorPickerDialog.show();
		}
	}
	
	@Override
	public void colorChanged(int color) {
		if (type==RTE){
			TFT.mRouteMgr.setColor( color);
			TFT.hideButtonBar();
		}else{
			if(trackNumber<0){
				TFT.mTrackMgr.setColor(color);
			}else{
				TFT.mLoadedTracksMgr.getTrackManager(trackNumber).setColor(color);				
			}
			
			TFT.hideButtonBar();
		}
	}
}
