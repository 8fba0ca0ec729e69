/*
 * Turns accelerometer readings into shake events. The constructor registers right away, which
 * throws UnsupportedOperationException without a usable accelerometer. The context becomes the
 * listener only if it implements OnShakeListener; otherwise shakes are detected but reported to no
 * one. onSensorChanged samples at most every 100 ms, counts fast movements, and calls onShake
 * after three of them at most once per second.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OnShakeListener listener;
    private long lastUpdateTime;
    /**
     * The first sample is compared against these and a zero lastUpdateTime, so its elapsed time is
     * huge and it only seeds the stored values.
     */
    private float lastX = -1.0f;
    private float lastY = -1.0f;
    private float lastZ = -1.0f;
    private long lastShakeTime;
    private long lastMovementTime;
    private int shakeCount = 0;


    public ShakeDetector(Context c) {
        context = c;

        if (c instanceof OnShakeListener) {
            listener = (OnShakeListener) c;
        }

        register();
    }

    public void register() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (sensorManager != null && accelerometer != null) {
                boolean accelSupported = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                if (!accelSupported) {
                    sensorManager.unregisterListener(this, accelerometer);
                    throw new UnsupportedOperationException("Accelerometer not supported");
                }

            } else  {
                // Resetting to null before throwing lets a later register call try again.
                sensorManager = null;
                throw new UnsupportedOperationException("Sensors not supported");
            }
        }
    }

    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // A qualifying movement more than 500 ms after the previous one starts a new count.
            if (curTime - lastMovementTime > 500) {
                shakeCount = 0;
            }

            if ((curTime - lastUpdateTime) > 100) {
                long diffTime = (curTime - lastUpdateTime);
                // Compares the sum of the three axes with the previous sum, divided by the elapsed
                // ms and times 10000. A change of 12 over 110 ms gives about 1091 and counts,
                // while the same change over 120 ms gives 1000 and does not.
                float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) / diffTime * 10000;

                if (speed > 1050) {
                    if (++shakeCount >= 3) {
                        // Within a second of the last reported shake the count is not reset, so
                        // the next qualifying sample after that second fires at once.
                        if (curTime - lastShakeTime > 1000) {
                            lastShakeTime = curTime;
                            shakeCount = 0;

                            if (listener != null) {
                                listener.onShake();
                            }
                        }
                    }

                    lastMovementTime = curTime;
                }

                // Events within 100 ms of the last sample are dropped entirely and never update
                // these values.
                lastUpdateTime = curTime;
                lastX = event.values[0];
                lastY = event.values[1];
                lastZ = event.values[2];
            }
        }
    }
}
