/*
 * Receives location updates and keeps them in a single GPSStatus. After every new or seeded fix it
 * hands that object to TheFastTrackActivity.businessLogicOnLocationChange. Provider on/off events
 * only change the enabled flag and do not notify the activity.
 */
package com.meldavia.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.meldavia.thefasttrack.TheFastTrackActivity;

/******************************************************************************/
/* CLASE MYLOCATIONLISTENER */
/* Receptor de los datos del GPS */
/******************************************************************************/

public class MyLocationListener implements LocationListener {

	GPSStatus mGPSStatus = null;
	TheFastTrackActivity mTFT;
	
	public MyLocationListener(TheFastTrackActivity _TFT){
		this.mTFT = _TFT;
		mGPSStatus = new GPSStatus();
	}
	
	public void initGPSStatus(Location loc) {

		mGPSStatus.initGPSStatus(loc);

		// The activity receives the same GPSStatus instance on every call, not a copy.
		mTFT.businessLogicOnLocationChange(mGPSStatus);

	}

	public void onLocationChanged(Location loc) {

		mGPSStatus.changeGPSStatus(loc);

		mTFT.businessLogicOnLocationChange(mGPSStatus);

	}

	public void onProviderDisabled(String provider) {

		// Only the flag changes here; the activity learns of it the next time it reads the status.
		mGPSStatus.setEnabled(false);
	}

	public void onProviderEnabled(String provider) {

		mGPSStatus.setEnabled(true);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	
	
	
	public GPSStatus getGPSStatus() {
		return mGPSStatus;
	}

	/**
	 * Replacing the object changes which one later callbacks update and pass on.
	 */
	public void setGPSStatus(GPSStatus mGPSStatus) {
		this.mGPSStatus = mGPSStatus;
	}

}
