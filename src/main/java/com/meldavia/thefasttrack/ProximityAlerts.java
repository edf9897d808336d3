/*
 * Plays a beep and shows a long toast the first time a reported distance falls below the
 * configured threshold while alerts are enabled. After that it stays silent until resetAlarm
 * clears the notified flag. A MediaPlayer is prepared whenever alerts are turned on, and it is
 * released and recreated before each alarm.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

public class ProximityAlerts {
	private boolean proximityAlertStatus = false;
	private boolean proximityAlertNotified = false;
	private int proximityAlertDistance = 50;
	private MediaPlayer player = null;
  static final int ALARM_RESOURCE =  R.raw.beep; 
	private Context parentContext;
	
	public ProximityAlerts(Context _parentContext, boolean _status, int _dist) {
		parentContext = _parentContext;
		proximityAlertStatus = _status;
		proximityAlertDistance = _dist;
		updatePlayer();
  }
	
	public void resetAlarm() {
		proximityAlertNotified = false;
	}
	
	public void soundAlarm(int _dist) {
		if (proximityAlertStatus) {
			// The comparison is strict, so a distance exactly equal to the threshold does not
			// sound the alarm.
			if (proximityAlertDistance > _dist ) {
				if (!proximityAlertNotified) {
					if (player != null) player.release();
					player = MediaPlayer.create(parentContext, R.raw.beep);
					player.start();
					Toast.makeText(parentContext, R.string.st_prox_alert, Toast.LENGTH_LONG).show();
					proximityAlertNotified = true;
				}
			}
		}		
	}
	
	public void updateValues(boolean _status, int _dist) {
		proximityAlertStatus = _status;
		proximityAlertDistance = _dist;
		updatePlayer();
	}

	private void updatePlayer() {
		if (proximityAlertStatus) {
			if (player != null) player.release();
			player = MediaPlayer.create(parentContext, R.raw.beep);
		}
	}

}
