/*
 * Counts accelerometer readings whose total acceleration reaches the threshold and calls the
 * listener when three fall within one second of the first, then counts afresh. The count and the
 * window's start persist between readings.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener when the device is shaken: the acceleration passes SHAKE_THRESHOLD_G at least
 * SHAKE_COUNT times within SHAKE_WINDOW_NS. It listens from construction until destroy().
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeDetectorListener {
        void onShakeDetected();
    }

    /**
     * In multiples of standard gravity; a device at rest reads about 1.
     */
    private static final float SHAKE_THRESHOLD_G = 2.5f;
    private static final int SHAKE_COUNT = 3;
    /**
     * One second in nanoseconds, the unit of SensorEvent.timestamp.
     */
    private static final long SHAKE_WINDOW_NS = 1000000000L;

    private final SensorManager mSensorManager;
    private final ShakeDetectorListener mListener;
    private long mFirstShakeTime;
    private int mShakeCount;

    public ShakeDetector(Context context, ShakeDetectorListener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered and the listener is never called.
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void destroy() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing each axis by gravity gives the magnitude in g: a reading of (0, 0, 9.81) is
        // about 1.0, below the threshold, so it is ignored.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_G) {
            return;
        }
        // A strong movement after the window has passed starts a new count.
        if (mShakeCount == 0 || event.timestamp - mFirstShakeTime > SHAKE_WINDOW_NS) {
            mFirstShakeTime = event.timestamp;
            mShakeCount = 0;
        }
        // Example: strong readings at 0, 0.4 and 0.8 s reach three and fire, then the count
        // resets; strong readings at 0 and 1.5 s restart the window at 1.5 s with a count of one.
        if (++mShakeCount >= SHAKE_COUNT) {
            mShakeCount = 0;
            mListener.onShakeDetected();
        }
    }

    /**
     * Accuracy changes are ignored; only the readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
