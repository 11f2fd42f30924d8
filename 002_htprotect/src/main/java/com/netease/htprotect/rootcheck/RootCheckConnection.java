/*
 * Service connection that asks a bound root-check service once whether the device is rooted. It
 * writes the flag file on a yes answer, then unbinds.
 */
package com.netease.htprotect.rootcheck;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class RootCheckConnection implements ServiceConnection {

	private static IRootCheck sService = null;
	private Context context = null;

	public RootCheckConnection(Context ctx) {
		context = ctx;
	}

	@Override
	public void onServiceConnected(ComponentName comp, IBinder binder) {
		try {
			sService = IRootCheck.RootCheckStub.asInterface(binder);
			if (sService != null && sService.isRooted()) {
				RootDetector.setFlag(context);
			}
		} catch (Exception e) {

		}
		// Unbinding on every path, even after a failed remote call, makes each bind a one-shot
		// query.
		context.unbindService(this);
		sService = null;
	}

	@Override
	public void onServiceDisconnected(ComponentName comp) {
		sService = null;
	}

}
