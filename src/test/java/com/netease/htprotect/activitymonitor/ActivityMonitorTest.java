/*
 * Tests the parts of the activity monitor. A started SDK wraps each activity window's callback
 * once and reports one foreign caller of the WeChat entry activity. The callback wrapper forwards
 * touches while it sends a copy to a handler. The pre-draw listener fires once with a view count.
 * The report handler sends spaced reports in batches of five.
 */
package com.netease.htprotect.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.htprotect.HTProtect;
import com.netease.htprotect.SdkHost;
import com.netease.htprotect.activitymonitor.wxapi.WXEntryActivity;
import com.netease.htprotect.predraw.WindowPreDrawListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {

    /**
     * A down event at (x, y), with the current uptime as both the down time and the event time.
     */
    private static MotionEvent touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void afterStartWindowsAreWrappedOnceAndAForeignWeChatEntryIsReportedOnce() throws Exception {
        SdkHost.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Window window = controller.get().getWindow();
        Window.Callback wrapper = window.getCallback();
        assertTrue(wrapper instanceof WindowCallbackWrapper);
        // Pausing and resuming must not wrap the callback again: it stays the same object.
        controller.pause().resume();
        assertSame(wrapper, window.getCallback());

        // The callers in order are this app, WeChat, and two other apps; the test expects only
        // com.other.app, the first foreign caller, to be reported.
        String[] callers = {SdkHost.app().getPackageName(), "com.tencent.mm", "com.other.app", "com.later.app"};
        for (String caller : callers) {
            ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class);
            shadowOf(entry.get()).setCallingPackage(caller);
            entry.create();
        }
        JSONObject report = SdkHost.nextReport(3000);
        assertNotNull(report);
        assertEquals("wli", report.getString("type"));
        assertEquals("com.other.app", report.getString("data"));
        // Nothing else is pending, so com.later.app produced no second report.
        assertEquals("0&", HTProtect.htpIoctl(SdkHost.app(), 5, ""));
    }

    @Test
    public void theWrapperSendsACopyOfEachTouchAndStillDispatchesIt() {
        // The SDK is not started here: the wrapper is built directly with its own handler.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<MotionEvent> seenByView = new ArrayList<>();
        FrameLayout content = new FrameLayout(activity);
        content.setOnTouchListener((v, event) -> seenByView.add(event));
        activity.setContentView(content);
        SdkHost.idleMain();
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the message after handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        };

        int[] where = new int[2];
        content.getLocationInWindow(where);
        // Offsets by the content's place in the window, so the point lands inside the content at
        // (10, 20).
        MotionEvent event = touch(where[0] + 10f, where[1] + 20f);
        new WindowCallbackWrapper(activity, handler).dispatchTouchEvent(event);
        SdkHost.idleMain();

        assertEquals(1, seenByView.size());
        // The view got the original event once, and the handler got one MSG_TOUCH message.
        assertEquals(1, messages.size());
        assertEquals(ActivityMonitor.MSG_TOUCH, messages.get(0).what);
        MotionEvent copy = (MotionEvent) messages.get(0).obj;
        // The copy is a different object with the same coordinates, so the handler can keep it
        // after dispatch returns.
        assertNotSame(event, copy);
        assertEquals(event.getX(), copy.getX(), 0.001f);
        assertEquals(event.getY(), copy.getY(), 0.001f);
    }

    @Test
    public void thePreDrawListenerReportsOnceOnTheFirstDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new TextView(activity));
        layout.addView(new TextView(activity));
        activity.setContentView(layout);
        SdkHost.idleMain();
        View decor = activity.getWindow().getDecorView();
        List<String> events = new ArrayList<>();
        // The listener gets the window name "Main" and a callback that records "name|code".
        decor.getViewTreeObserver().addOnPreDrawListener(
                new WindowPreDrawListener(activity.getWindow(), "Main", (name, code) -> events.add(name + "|" + code)));

        // Two invalidate, layout and idle rounds give two pre-draw passes; 100 ms of idle lets
        // each frame run.
        for (int draw = 0; draw < 2; draw++) {
            decor.invalidate();
            decor.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(1, events.size());
        // One event after two draws, carrying the window name and the count of views below the
        // decor view.
        assertEquals("Main|" + countViews(decor), events.get(0));
    }

    /**
     * Counts descendants but not the root: a layout with two TextViews gives 2, and that same
     * layout under one parent gives 3.
     */
    private static int countViews(View view) {
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += 1 + countViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void fiveSpacedPreDrawReportsGoOutAsOneBatch() throws Exception {
        // handleMessage is called directly on the test thread, so the timing depends only on the
        // sleeps.
        ActivityMonitor.ReportHandler handler = new ActivityMonitor.ReportHandler(Looper.getMainLooper());
        for (int i = 0; i < 6; i++) {
            handler.handleMessage(handler.obtainMessage(ActivityMonitor.MSG_REPORT, "Main|" + i));
            // Within 2 s of the one before: dropped.
            handler.handleMessage(handler.obtainMessage(ActivityMonitor.MSG_REPORT, "Other|" + i));
            if (i < 5) {
                // 2050 ms puts each Main entry just over 2 s after the one before; the five sleeps
                // make the test run about 10 s.
                Thread.sleep(2050);
            }
        }

        JSONObject report = SdkHost.nextReport(1000);
        assertNotNull(report);
        assertEquals("acd", report.getString("type"));
        // The first five kept entries go out as one acd report, joined by commas in the order they
        // arrived.
        assertEquals("Main|0,Main|1,Main|2,Main|3,Main|4", report.getString("data"));
        // Main|5 starts a new batch of one, which is not sent, so no further report appears.
        assertFalse(HTProtect.htpIoctl(SdkHost.app(), 5, "").startsWith("2&"));
    }
}
