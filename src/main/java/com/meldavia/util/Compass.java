/*
 * Tracks the compass heading from the device orientation sensor. The constructor looks up the
 * sensor, and start registers a listener that copies each event's first value into azimuth. stop
 * unregisters that listener, and getAzimuth reports 0 unless started. A missing sensor keeps the
 * status STOPPED and sets the flag read by isKO.
 */
package com.meldavia.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.Toast;

public class Compass {

	// Sensores
	private static SensorManager sensorService;
	private float azimuth = 0f; // Grados
	public static int STARTED = 0;
	public static int STOPPED = 1;
	private int status = STOPPED;
	private boolean compassError = false;
	private Context parentContext;

	private Sensor sensor;

	private SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		// values[0] of an orientation event is the azimuth in degrees.
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Percibimos los cambios en el valor
			azimuth = event.values[0];
		}
	};

	public Compass(Context _parentContext) {
		this.parentContext = _parentContext;
		sensorService = (SensorManager) parentContext
				.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);

	}

	public float getAzimuth() {
		// Reading while stopped gives 0 rather than the last stored heading.
		if (status == STOPPED)
			return 0;
		else
			return azimuth;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public int getStatus() {
		return status;
	}

	public void start() {

		if (sensor != null) {
			sensorService.registerListener(mySensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			status = STARTED;
			Log.d("TFT", "Registerered for ORIENTATION Sensor");
		} else {
			Log.d("TFT", "Registerered for ORIENTATION Sensor");
			status = STOPPED;
			// The Toast appears on the first failed start only. Later failures just log and keep
			// the status STOPPED.
			if (!compassError)// Solo mensaje de error en el primer error
				Toast.makeText(parentContext,
						"ORIENTATION Sensor not found", Toast.LENGTH_LONG)
						.show();
			compassError = true;
		}

	}
	
	public void stop() {

		// Without a sensor, start registered nothing, so there is nothing to unregister and the
		// status stays as it is.
		if (sensor != null) {
			sensorService.unregisterListener(mySensorEventListener);
			status = STOPPED;
		}
	}

	public boolean isActive() {
		if (status == STOPPED)
			return false;
		else
			return true;
	}
	
	public boolean isKO(){
		return compassError;
	}
}
