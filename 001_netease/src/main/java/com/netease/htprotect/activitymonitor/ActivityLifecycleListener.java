/*
 * Reacts to activity lifecycle callbacks by posting messages to the worker Handler given at
 * construction. When an activity whose class name ends in .wxapi.WXEntryActivity is created, it
 * resolves a package through ActivityTagResolver. It then posts MSG_WLI at most once per listener,
 * and only when that package is neither com.tencent.mm nor the app's own. On resume it wraps the
 * window callback in WindowCallbackWrapper and attaches a pre-draw listener, whose events come
 * back through eventCallback as MSG_REPORT strings; the other lifecycle callbacks do nothing.
 */
package com.netease.htprotect.activitymonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import com.netease.htprotect.device.ActivityTagResolver;
import com.netease.htprotect.predraw.EventCallback;
import com.netease.htprotect.predraw.WindowPreDrawListener;
import com.netease.htprotect.privacy.PrivacyGate;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

	private final Handler handler;
	private final EventCallback eventCallback;
	private volatile boolean wxLaunchReported;

	private static final int sdkInt = Build.VERSION.SDK_INT;

	public ActivityLifecycleListener(Handler handler) {
		// Formats each pre-draw event as name|code, so ("Main", 3) becomes "Main|3", and posts it
		// as MSG_REPORT; with a null handler the event is dropped.
		eventCallback = new EventCallback() {
			@Override
			public void onEvent(String eventName, int eventCode) {
				if (handler != null) {
					handler.obtainMessage(ActivityMonitor.MSG_REPORT, eventName + "|" + eventCode)
						   .sendToTarget();
				}
			}
		};
		wxLaunchReported = false;
		this.handler = handler;
	}

	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (PrivacyGate.isAllowed() && !wxLaunchReported) {
			try {
				if (activity.getClass().getName().endsWith(".wxapi.WXEntryActivity")) {
					String pkg = ActivityTagResolver.resolve(activity);
					if (!TextUtils.isEmpty(pkg)
						&& !"com.tencent.mm".equals(pkg)
						&& !activity.getPackageName().equals(pkg)) {
						// The flag is set before posting, so later WXEntryActivity creations skip
						// the check even when the handler is null.
						wxLaunchReported = true;
						if (handler != null) {
							handler.obtainMessage(ActivityMonitor.MSG_WLI, pkg).sendToTarget();
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	public final void onActivityStarted(Activity activity) {
	}

	public final void onActivityResumed(Activity activity) {
		Window window = activity.getWindow();
		if (window == null) {
			return;
		}

		Window.Callback currentCallback = window.getCallback();
		// The instanceof check keeps repeated resumes from wrapping an already wrapped callback a
		// second time.
		if (currentCallback != null && !(currentCallback instanceof WindowCallbackWrapper)) {
			WindowCallbackWrapper wrapper = new WindowCallbackWrapper(currentCallback, handler);
			window.setCallback(wrapper);
		}

		// Below API 28 the pre-draw listener is attached regardless of PrivacyGate; from 28
		// through UPSIDE_DOWN_CAKE (34) only when the gate allows; above 34 never.
		if (sdkInt < 28 || (sdkInt <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && PrivacyGate.isAllowed())) {
			try {
				String activityName = activity.getClass().getSimpleName();
				WindowPreDrawListener drawListener = new WindowPreDrawListener(window, activityName, eventCallback);
				window.getDecorView().getViewTreeObserver().addOnPreDrawListener(drawListener);
			} catch (Exception ignored) {
			}
		}
	}

	public final void onActivityPaused(Activity activity) {
	}

	public final void onActivityStopped(Activity activity) {
	}

	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public final void onActivityDestroyed(Activity activity) {
	}

}
