/*
 * Binds and starts a check service, then on a background thread waits for the binding to supply a
 * checkService, reads its integer result, hands it to native code through setCheckResult, and then
 * unbinds and stops the service. The thread reads connection and serviceIntent, so it is started
 * only from startCheck, after both are assigned.
 */
package com.netease.htprotect.poly;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

public class mc implements Runnable {
    Context context = null;
    CheckServiceConnection connection = null;
    Intent serviceIntent = null;

    public mc(Context context) {
        this.context = context;
    }

    public void startCheck() {
        serviceIntent = new Intent(context, mcService.class);
        connection = new CheckServiceConnection();
        // BIND_AUTO_CREATE creates the service if it is not running, so the binding alone is
        // enough for it to come up.
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        context.startService(serviceIntent);
        // Polling runs off the caller's thread because the binding completes asynchronously.
        new Thread(this).start();
    }

    public native void setCheckResult(int result);

    // Polls once a second until the service is bound, then reports its result and releases it.
    public void run() {
        try {
            do {
                // Stays null until the connection holds a bound service.
                if (this.connection.checkService != null) {
                    this.setCheckResult(this.connection.checkService.checkResult());
                    this.context.unbindService(this.connection);
                    this.context.stopService(this.serviceIntent);
                    return;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    throw new RuntimeException(interrupted);
                }
            } while (true);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
            this.context.unbindService(this.connection);
            this.context.stopService(this.serviceIntent);
        }

    }
}
