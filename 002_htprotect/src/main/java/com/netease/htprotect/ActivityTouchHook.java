/*
 * Attaches a touch listener to every descendant view of the foreground activity's window and
 * reports each touch through the factory. The foreground activity is found by reflecting into the
 * framework's ActivityThread and taking the first record whose paused field is false. collectViews
 * flattens the decor view's tree, and each listener forwards the action, tool type, coordinates,
 * orientation, screen size and a timestamp to ProtectFactory.reportTouch.
 */
package com.netease.htprotect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.htprotect.factory.ProtectFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityTouchHook {

	/**
	 * Any failure is swallowed, including currentActivity throwing when no unpaused activity
	 * exists, so callers get no sign that nothing was hooked. Calling this again replaces each
	 * view's touch listener, because a view holds only one.
	 */
	public static void hookTouchEvents(final ProtectFactory factory, final Context context) {
		try {
			Activity currentActivity = currentActivity();
			View decorView = currentActivity.getWindow().getDecorView();
			// Only descendants are collected, so the decor view itself gets no listener.
			final List<View > contentViews = collectViews(decorView);
			for (View v: contentViews
					) {
				v.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Orientation and display size are read on each event, so they follow
						// rotation.
						int orientation = context.getResources().getConfiguration().orientation;
	 					long time = System.currentTimeMillis();
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						// Tool type and coordinates come from pointer index 0, so a multi-touch
						// event reports only its first pointer. The time is wall-clock
						// milliseconds passed as a string.
						factory.reportTouch(context, String.valueOf(time), event.getAction(), orientation,event.getToolType(0), dm.widthPixels ,dm.heightPixels, event.getX(), event.getY());
						// Returning false leaves the event unconsumed, so the view's normal touch
						// handling still runs.
						return false;
					}
				});
			}
		} catch (Exception e) {}
	}

	/**
	 * Pre-order depth-first: each child is added before its own descendants. For example, a root
	 * with children A (holding A1) and B gives [A, A1, B]. A view that is not a ViewGroup yields
	 * an empty list.
	 */
	private static List<View> collectViews(View v) {
		List<View> res = new ArrayList<View>();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View child = g.getChildAt(i);
				res.add(child);
				res.addAll(collectViews(child));
			}
		}
		return res;
	}

	// Finds the first non-paused activity record of the current ActivityThread via reflection
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public static Activity currentActivity() {
        try {

            @SuppressLint("PrivateApi")
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object currentActivityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            @SuppressLint("DiscouragedPrivateApi")
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<Object, Object> activities = (ArrayMap<Object, Object>) activitiesField.get(currentActivityThread);

            // Map iteration order decides which activity is returned when several are unpaused.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                @SuppressLint("DiscouragedPrivateApi")
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    @SuppressLint("DiscouragedPrivateApi")
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            // Reflection failures, such as a missing hidden field, are rethrown unchecked.
            throw new RuntimeException(e);
        }
        // Reached when the map is empty or every record is paused.
        throw new RuntimeException("Didn't find the running activity");
    }
}
