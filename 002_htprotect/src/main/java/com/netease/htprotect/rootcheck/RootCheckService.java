/*
 * Each bind returns a new stub that checks for root once when it is made and keeps the answer.
 * triggerCheck refreshes that answer, and volatile lets isRooted, which is served on binder
 * threads, see the refresh.
 */
package com.netease.htprotect.rootcheck;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the root check in a process of its own and answers it through IRootCheck.
 */
public class RootCheckService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new IRootCheck.RootCheckStub() {
			private volatile boolean rooted = RootDetector.isRootedDevice();

			@Override
			public boolean isRooted() {
				return rooted;
			}

			@Override
			public void triggerCheck() {
				rooted = RootDetector.isRootedDevice();
			}
		};
	}
}
