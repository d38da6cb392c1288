/*
 * SensorEventListener that CameraView.startSensors registers for magnetic and accelerometer
 * sensors. Both callbacks are empty, so the readings it receives are discarded.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorListener implements SensorEventListener {
    final CameraView owner;
    SensorListener(CameraView arg2) {
        owner=arg2;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
    
}
