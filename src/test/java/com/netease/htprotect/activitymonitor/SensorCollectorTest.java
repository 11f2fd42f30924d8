/*
 * Drives the sensor collector end to end: a touch on an activity's window starts accelerometer
 * listening, fed samples fill a fixed queue, and the sample that overflows it stops listening and
 * sends one report. The host is started and an accelerometer is added to the shadow sensor manager
 * before the activity is built and touched. Listener registration is not immediate, so the test
 * polls the shadow for up to 5 s. The report is read back from the host's report queue, and its
 * data field is decoded as a second JSON object.
 */
package com.netease.htprotect.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.netease.htprotect.SdkHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorCollectorTest {

    @Test
    public void touchesStartCollectionAndSamplesGoOutAsOneReport() throws Exception {
        SdkHost.start();
        SensorManager sensorManager = (SensorManager) SdkHost.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window.Callback window = activity.getWindow().getCallback();
        SensorCollector collector = SensorCollector.getInstance();

        // A period under 10 s is out of range: nothing starts.
        collector.configure(true, 5, 50, 50, 1, 1);
        assertFalse(collector.start());

        // With the period at 10 s, the lowest accepted value, the touch below is what starts
        // collection.
        collector.configure(true, 10, 50, 50, 1, 1);
        long now = SystemClock.uptimeMillis();
        // A single DOWN at (10, 20) triggers listening and becomes the first md entry checked at
        // the end.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowSensors.hasListener(collector) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(collector.isListening());
        Thread.sleep(200);

        // 50 samples fill the queue; the next event ends collection and sends the report.
        for (int i = 0; i <= 50; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i, 2f, 3f}).build());
            Thread.sleep(60);
        }

        JSONObject report = SdkHost.nextReport(2000);
        assertNotNull(report);
        assertEquals("snr", report.getString("type"));
        JSONObject samples = new JSONObject(report.getString("data"));
        JSONArray acc = samples.getJSONArray("acc");
        assertEquals(50, acc.length());
        // Each acc entry joins x, y and z with commas and then carries more fields; the first
        // entry holds x = 0 from i = 0.
        assertTrue(acc.getString(0).startsWith("0.0,2.0,3.0,"));
        assertTrue(samples.getJSONArray("md").getString(0).startsWith("10.0,20.0,"));
        // Exactly one touch was dispatched, so the count is 1.
        assertEquals(1, samples.getInt("mc"));
        assertFalse(collector.isListening());
    }
}
