/*
 * Drives ShakeDetector under Robolectric by feeding it hand-built accelerometer events spaced on
 * the shadow clock, and counts the callbacks it makes. setUp registers a fake accelerometer with
 * the shadow SensorManager, and every event is built on that sensor. sample advances the clock
 * before delivering each event, so every reading arrives with exactly the gap the test intends.
 * The test checks two things: fast alternating x readings give exactly one shake, and later slow,
 * small changes add none.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The detector reads System.currentTimeMillis, which follows the test clock once instrumented.
@Config(application = Application.class, instrumentedPackages = "com.garsavex.gpcpkit")
public class ShakeDetectorTest {

    /**
     * The detector is given only this object, so it serves both as the context and as the
     * listener; shakes tallies the onShake calls the assertions check.
     */
    static class Listening extends ContextWrapper implements ShakeDetector.OnShakeListener {
        int shakes;

        Listening(Context base) {
            super(base);
        }

        @Override
        public void onShake() {
            shakes++;
        }
    }

    private Sensor accelerometer;
    private Listening context;

    @Before
    public void setUp() {
        context = new Listening(RuntimeEnvironment.getApplication());
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
    }

    private void sample(ShakeDetector detector, float x, long afterMs) {
        // Advancing first makes the gap from the previous event exactly afterMs. Only x varies,
        // while y and z stay zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
        detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, 0f, 0f}).build());
    }

    @Test
    public void threeFastChangesReportOneShakeAndSlowOnesNone() {
        ShakeDetector detector = new ShakeDetector(context);
        // Starting from x = 0 after 2000 ms, the next three samples swing x by 15 each at 110 ms
        // steps, and these three fast changes must yield exactly one shake.
        sample(detector, 0f, 2000);
        sample(detector, 15f, 110);
        sample(detector, 0f, 110);
        sample(detector, 15f, 110);
        assertEquals(1, context.shakes);

        // Small changes are no movement: the count restarts and nothing more is reported.
        for (int i = 0; i < 5; i++) {
            // The readings 15, 15.5, 16, 16.5 and 17 arrive 1200 ms apart, so every step is only
            // 0.5 and slow, and the count must stay at 1.
            sample(detector, 15f + i * 0.5f, 1200);
        }
        assertEquals(1, context.shakes);
    }
}
