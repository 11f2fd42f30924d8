/*
 * Tests touch capture end to end. After start and ImpIoctl on a running activity, a down and an up
 * on a button each come out as a touch report, and the button still gets its click.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchCaptureTest {

    @Test
    public void aTouchOnAViewOfTheRunningActivityComesOutAsAReport() throws Exception {
        SdkHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button button = new Button(activity);
        AtomicInteger clicks = new AtomicInteger();
        // Counts clicks, to show the capture does not swallow the events.
        button.setOnClickListener(v -> clicks.incrementAndGet());
        layout.addView(button);
        layout.addView(new TextView(activity));
        activity.setContentView(layout);
        // Lets layout finish, so the button has a size and a position for the touches.
        SdkHost.idleMain();

        HTProtect.ImpIoctl(activity);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 12f, 8f, 0));
        // Comes 20 ms after the down at the same point, which completes a click.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 12f, 8f, 0));
        SdkHost.idleMain();
        assertEquals(1, clicks.get());

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Reports come out in touch order, so the first is the down; nextReport skips any
        // heartbeat on the way.
        JSONObject report = SdkHost.nextReport(2000);
        assertNotNull(report);
        assertEquals("touch", report.getString("type"));
        JSONObject touch = report.getJSONObject("data");
        assertEquals(MotionEvent.ACTION_DOWN, touch.getInt("action"));
        // The coordinates are the ones given to MotionEvent.obtain, 12 and 8.
        assertEquals(12.0, touch.getDouble("x"), 0.001);
        assertEquals(8.0, touch.getDouble("y"), 0.001);
        // Width and height are the display's pixels, not the button's size.
        assertEquals(dm.widthPixels, touch.getInt("width"));
        assertEquals(dm.heightPixels, touch.getInt("height"));
        assertEquals(activity.getResources().getConfiguration().orientation, touch.getInt("orientation"));

        // The second report is the up.
        report = SdkHost.nextReport(2000);
        assertEquals(MotionEvent.ACTION_UP, report.getJSONObject("data").getInt("action"));
    }
}
