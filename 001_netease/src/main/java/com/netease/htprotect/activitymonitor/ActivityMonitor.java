/*
 * Sets up the monitoring pipeline once per process. init starts SensorCollector and a
 * HandlerThread named YDHandler with a ReportHandler on its looper. On the main thread it then
 * registers an ActivityLifecycleListener that feeds that handler, and schedules a task 60 seconds
 * later that wraps the top activity's window callback unless windowHookDisabled is set.
 * ReportHandler runs on the worker thread: touch coordinates, throttled to one per 200 ms, go to
 * SensorCollector; event strings, throttled to one per 2 s, are batched to PolyReporter.acd;
 * package names go straight to PolyReporter.wli.
 */
package com.netease.htprotect.activitymonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.netease.htprotect.poly.PolyReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class ActivityMonitor {
	public static final int MSG_TOUCH = 10001;
	public static final int MSG_REPORT = 10002;
	public static final int MSG_WLI = 10003;

	private static volatile boolean initialized = false;
	private static volatile ActivityLifecycleListener lifecycleCallbacks = null;
	private static HandlerThread workerThread = null;

	static volatile boolean windowHookDisabled = false;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized boolean init(Context context) {
		if (context == null) return false;
		if (initialized) return true;
		// The flag is set before any setup step runs, so a later call returns true even if setup
		// threw part way.
		initialized = true;
		Application application = (Application) context.getApplicationContext();
		SensorCollector.getInstance().init(context);
		final ReportHandler handler;
		synchronized (ReportHandler.class) {
			workerThread = new HandlerThread("YDHandler");
			workerThread.start();
			handler = new ReportHandler(workerThread.getLooper());
		}
		Runnable setupTask = new Runnable() {
			@Override
			public void run() {
				lifecycleCallbacks = new ActivityLifecycleListener(handler);
				synchronized (ActivityMonitor.class) {
					application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
					application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
				}
				scheduleWindowCheck(handler);
			}
		};
		// Listener registration and the delayed window check run on the main thread, directly when
		// already there, otherwise posted to it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setupTask.run();
		} else {
			mainHandler.post(setupTask);
		}
		return true;
	}

	private static void scheduleWindowCheck(final Handler handler) {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (windowHookDisabled) {
					return;
				}
				try {
					Activity activity = ActivityLocator.getTopActivity();
					if (activity == null) return;
					Window window = activity.getWindow();
					if (window == null) return;
					Window.Callback cb = window.getCallback();
					if (cb != null && !(cb instanceof WindowCallbackWrapper)) {
						window.setCallback(new WindowCallbackWrapper(cb, handler));
					}
				} catch (Exception ignored) {
				}
			}
		}, 60000L);
	}

	/**
	 * Unregisters the listener and quits the worker thread; returns false when init never ran or
	 * no listener exists. initialized is not reset, so a later init returns true without
	 * rebuilding anything.
	 */
	private static boolean release(Context context) {
		if (context == null) return false;
		if (!initialized) return false;
		Application application = (Application) context.getApplicationContext();
		if (lifecycleCallbacks != null) {
			synchronized (ActivityMonitor.class) {
				if (lifecycleCallbacks == null) return false;
				application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
				if (workerThread != null) {
					workerThread.quitSafely();
					workerThread = null;
				}
			}
			return true;
		}
		return false;
	}

	public static class ReportHandler extends Handler {
		/**
		 * Timestamps of the last accepted touch and report, used only for throttling and touched
		 * only from handleMessage on the worker looper.
		 */
		private long lastTouchTime = 0L;
		private long lastReportTime = 0L;
		/**
		 * Holds at most five report strings before enqueueReport flushes them.
		 */
		private final ArrayBlockingQueue pendingReports = new ArrayBlockingQueue(5);

		public ReportHandler(Looper looper) {
			super(looper);
		}

		// Buffers reports; once the queue is full, sends them all as one batch
		private void enqueueReport(String data) {
			// When the queue is full, the reports already queued are sent as one batch, and the
			// data passed in on that call starts the next one. For example, queued "a|1" and "b|2"
			// become the payload "a|1,b|2".
			if (pendingReports.remainingCapacity() > 0) {
				pendingReports.offer(data);
			} else if (pendingReports.size() > 0) {
				boolean drained = false;
				try {
					List<String> items = new ArrayList<String>();
					int count = pendingReports.drainTo(items);
					drained = true;
					if (count > 0 && items.size() > 0) {
						String payload = String.join(",", items);
						PolyReporter.acd(payload);
					}
				} catch (Exception ignored) {
				} finally {
					// drained stays false only when drainTo itself throws; clearing the queue then
					// leaves room for the offer that follows.
					if (!drained) {
						pendingReports.clear();
					}
				}
				pendingReports.offer(data);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) return;
			SensorCollector sensor = SensorCollector.getInstance();
			// Touches are ignored unless SensorCollector is enabled and is either already
			// listening or starts successfully.
			if (msg.what == MSG_TOUCH) {
				if (!SensorCollector.isEnabled()) return;
				if (!sensor.isListening() && !sensor.start()) return;
				try {
					Object eventObj = msg.obj;
					if (!(eventObj instanceof MotionEvent)) return;
					long currentTime = System.currentTimeMillis();
					// lastTouchTime starts at 0, so the first touch is always accepted. With
					// accepted touches at t, t+150 is dropped and t+250 is kept, stored as
					// "x,y,time", for example "12.5,40.0,t+250".
					if (currentTime - lastTouchTime > 200L) {
						lastTouchTime = currentTime;
						MotionEvent ev = (MotionEvent) eventObj;
						float ex = ev.getX();
						float ey = ev.getY();
						sensor.addMotion(ex + "," + ey + "," + currentTime);
					}
				} catch (Exception ignored) {
				}
			} else if (msg.what == MSG_REPORT) {
				try {
					Object dataObj = msg.obj;
					if (!(dataObj instanceof String)) return;
					String data = (String) dataObj;
					if (TextUtils.isEmpty(data)) return;
					long currentTime = System.currentTimeMillis();
					// Reports arriving within 2000 ms of the last accepted one are discarded
					// rather than queued.
					if (currentTime - lastReportTime > 2000L) {
						lastReportTime = currentTime;
						enqueueReport(data);
					}
				} catch (Exception ignored) {
				}
			} else if (msg.what == MSG_WLI) {
				try {
					Object pkgObj = msg.obj;
					if (!(pkgObj instanceof String)) return;
					String pkg = (String) pkgObj;
					if (TextUtils.isEmpty(pkg)) return;
					PolyReporter.wli(pkg);
				} catch (Exception ignored) {
				}
			}
		}
	}
}
