/*
 * One shared instance starts the root check. init first clears the flag left by an earlier run,
 * which getInfo would otherwise report as root, and then binds RootCheckService with auto-create.
 */
package com.netease.htprotect.rootcheck;

import android.content.Context;
import android.content.Intent;

public class RootCheckManager {
	private static final RootCheckManager instance = new RootCheckManager();

	public static RootCheckManager getInstance() {
		return instance;
	}

	/**
	 * Clears the flag left by an earlier run, then binds the root check service; the connection
	 * sets the flag again when the service finds root.
	 */
	public void init(Context context) {
		RootDetector.removeFlag(context);
		context.bindService(new Intent(context, RootCheckService.class), new RootCheckConnection(context),
				Context.BIND_AUTO_CREATE);
	}
}
