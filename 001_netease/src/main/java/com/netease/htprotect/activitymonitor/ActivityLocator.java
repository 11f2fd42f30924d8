/*
 * Finds the topmost live activity by reading ActivityThread's internal records through reflection.
 * The current ActivityThread comes from its static sCurrentActivityThread field, or from
 * currentActivityThread() when that field yields null. Its mActivities map is walked, reading each
 * record's activity and paused fields to build an ordered list. getTopActivity returns the first
 * entry that is neither finishing nor destroyed, or null when none qualifies or reflection fails.
 */
package com.netease.htprotect.activitymonitor;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ActivityLocator {

	/**
	 * Builds the list in reverse map order with addFirst, and puts the first unpaused record at
	 * the head at the end. For records A (paused), B (unpaused), C the list goes [A], then [C, A],
	 * then [B, C, A]. Once a foreground activity is found, paused is no longer read. On a
	 * reflection error the partly built list is kept.
	 */
	@SuppressWarnings("unchecked")
	private static List<Activity> getActivities() {
		LinkedList<Activity> activities = new LinkedList<Activity>();
		Activity foregroundActivity = null;
		try {
			Object activityThread = getCurrentActivityThreadObject();
			if (activityThread == null) {
				return activities;
			}

			Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Object collection = activitiesField.get(activityThread);
			// A missing or non-Map value yields an empty list.
			if (!(collection instanceof Map)) return activities;
			for (Object activityRecord : ((Map<?, ?>)collection).values()) {
				Class<?> activityRecordClass = activityRecord.getClass();

				Field activityField = activityRecordClass.getDeclaredField("activity");
				Field pausedField = null;
				activityField.setAccessible(true);

				Activity activity = (Activity) activityField.get(activityRecord);
				if (foregroundActivity == null) {
				    pausedField = activityRecordClass.getDeclaredField("paused");
					pausedField.setAccessible(true);
					if (!pausedField.getBoolean(activityRecord)) {
						foregroundActivity = activity;
					} else {
						activities.addFirst(activity);
					}
				} else {
					activities.addFirst(activity);
				}
			}
		}
		catch (Exception ex) {
		}
		if (foregroundActivity != null){
			activities.addFirst(foregroundActivity);
		}
		return activities;
	}

	// 优先获取字段，失败时再调用方法
	private static Object getCurrentActivityThreadObject() {
		Object fieldObj = getCurrentActivityThreadField();
		if (fieldObj != null) {
			return fieldObj;
		} else {
			return getCurrentActivityThreadMethod();
		}
	}

	private static Object getCurrentActivityThreadField() {
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Field field = activityThreadClass.getDeclaredField("sCurrentActivityThread");
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception ex) {

		}
		return null;
	}

	private static Object getCurrentActivityThreadMethod() {
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("currentActivityThread");
			return method.invoke(null);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Activity.isDestroyed exists only from API 17, so older versions rely on isFinishing alone.
	 */
	private static boolean isActivityAlive(Activity activity) {
		return (activity != null &&
				!activity.isFinishing() &&
				(Build.VERSION.SDK_INT < 17 || !activity.isDestroyed()));
	}
	
	public static Activity getTopActivity() {
		List<Activity> activities = getActivities();
		for (Activity activity : activities) {
			if (isActivityAlive(activity)) {
				return activity;
			}
		}
		return null;
	}

	private static List<Activity> getActivityList() {
		return getActivities();
	}
}
