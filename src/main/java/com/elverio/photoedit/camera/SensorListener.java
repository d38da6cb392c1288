/*
 * Receives the magnetic-field and accelerometer updates registered in CameraLayout.startSensors
 * and ignores both callbacks. The registration is undone in releaseResources.
 */
package com.elverio.photoedit.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorListener implements SensorEventListener{

	final CameraLayout owner;

	SensorListener(CameraLayout owner) {
		this.owner = owner;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		return;
	}
}
