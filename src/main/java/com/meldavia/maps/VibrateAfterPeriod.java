/*
 * Background thread that waits for the long-click period and then vibrates once, but only if the
 * activity still reports the long click as pressed. The start time is captured when the object is
 * built, so the delay runs from construction, not from start(). The activity's long-click flag is
 * read once the period has passed, and the loop then ends.
 */
package com.meldavia.maps;

import android.content.Context;
import android.os.Vibrator;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.util.Log;

public class VibrateAfterPeriod  extends Thread implements Runnable {

	//main obj
	TheFastTrackActivity TFT;	
	Context parentContext;
	long timerMillis = System.currentTimeMillis();

	/**
	 * Set in the constructor and cleared by run after its single check; clearing it from outside
	 * ends the loop without vibrating.
	 */
	public boolean isRunning;

	//***********************************************************************
	//*******************         METHODS          ************************
	//***********************************************************************

	//===============================================================================
	//======================        CONSTRUCTOR      ================================
	//===============================================================================	
	public VibrateAfterPeriod(Context _parentContext, 
			TheFastTrackActivity _mTFT){
		parentContext = _parentContext;
		TFT = _mTFT;
		isRunning = true;
	}

	//===============================================================================
	//======================        run Long Timer   ================================
	//===============================================================================	
	public void run() {
		while (isRunning) {
			// Polls without sleeping until the elapsed time exceeds MILLIS_LONGCLICK; e.g. a press
			// released before then leaves longClick_isClicked false, so no vibration happens.
			if (System.currentTimeMillis() - timerMillis>Constants.MILLIS_LONGCLICK){//vibrate after MILLIS_LONGCLICK and close the thread 
				if (TFT.mGS.longClick_isClicked){
					Vibrator v = (Vibrator) parentContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(Constants.MILLIS_VIBRATE_LONGCLICK);
				}
				// Clearing the flag makes this the only pass through the check, so at most one
				// vibration per thread.
				isRunning = false;
				try{
					this.finalize();
				}catch (Exception e) {
					Log.d("TFT","Vibrate " + e.getMessage());
				} catch (Throwable e) {
					Log.d("TFT","Vibrate " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}//end of run

	//===============================================================================
	//======================           METHODS ENDED       ================================
	//===============================================================================	

}//end of class
