package com.unity3d.ads.plugins.debugger;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Opens the debugger screen when the tester turns the device face down (gravity on the screen's
 * back, z below -8 m/s²); once per turn.
 */
public enum DevicePoseMonitor implements SensorEventListener {
    Instance;

    private boolean mFaceDown;

    public void init(Activity activity) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean faceDown = event.values[2] < -8f;
        if (faceDown && !mFaceDown) {
            MediationDebugger.getInstance().startDebuggerActivity();
        }
        mFaceDown = faceDown;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
