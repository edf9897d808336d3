/*
 * Holds the latest GPS fix and whether it is accurate enough to use. changeGPSStatus stores each
 * new location with the current clock time. It marks the status OK only when accuracy is within
 * MIN_PRECISION, and then also records that time as the last good reading. initGPSStatus seeds the
 * object from a known location but leaves the status KO.
 */
package com.meldavia.util;

import android.location.Location;

// Objeto para almacenar todos los estados del gps
public class GPSStatus {

	// Precisión mínima para aceptar una medida como válida
	private static int MIN_PRECISION = 12;
	// Estados posibles
	public static int STATUS_KO = -1;
	public static int STATUS_OK = 0;

	private Location lastLocation = null;
	private long lastLectureMillis = 0;
	private long lastLectureOKMillis = 0;
	private int status = STATUS_KO;
	private boolean enabled = false;
	private boolean initiated= false;
	
	
	public void initGPSStatus(Location loc) {
		this.lastLocation = loc;
		// Takes its time from the fix's own timestamp, whereas changeGPSStatus stamps the device
		// clock.
		this.lastLectureMillis = loc.getTime();
		this.initiated = true;
		this.status = STATUS_KO;
	}

	public void changeGPSStatus(Location loc) {

		setInitiated(true);
		setLastLocation(loc);
		setLastLectureMillis(System.currentTimeMillis());

		// Accuracy is the estimated radius in metres, and 0 means the provider gave no estimate,
		// so 0 is rejected. Example: 8 gives OK, while 15 or 0 gives KO.
		if (loc.getAccuracy() <= MIN_PRECISION && loc.getAccuracy() != 0) {
			// The last good time advances only on OK readings. Comparing it with lastLectureMillis
			// therefore shows how long the fix has been poor.
			setLastLectureOKMillis(getLastLectureMillis());
			setStatus(STATUS_OK);
		} else {
			setStatus(STATUS_KO);
		}

	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public long getLastLectureMillis() {
		return lastLectureMillis;
	}

	public void setLastLectureMillis(long lastLecture) {
		this.lastLectureMillis = lastLecture;
	}

	public long getLastLectureOKMillis() {
		return lastLectureOKMillis;
	}

	public void setLastLectureOKMillis(long lastLectureOK) {
		this.lastLectureOKMillis = lastLectureOK;
	}

	public int getStatus() {
		return status;
	}
	
	public boolean isLocalized() {
		return (status == STATUS_OK);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isInitiated() {
		return initiated;
	}

	public void setInitiated(boolean initiated) {
		this.initiated = initiated;
	}

	

	
}
