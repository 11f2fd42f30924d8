/*
 * Binds to the com.zui.deviceidservice DeviceidService, waits a bounded time for its binder, and
 * asks it for an ID through IDeviceIdService; any failure returns null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public final class ZuiDeviceIdReader {

    public static String getOaid(Context appCtx) {
        try {
            // getPackageInfo throws when the package is not installed, which ends the attempt
            // before any bind.
            appCtx.getPackageManager().getPackageInfo(
                    "com.zui.deviceidservice", 0);
            Intent intent = new Intent();
            intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");

            OaidServiceConnection conn = new OaidServiceConnection();
            if (appCtx.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    // bound marks that this connection's queue has been polled; the connection is
                    // used only once.
                    if (conn.bound) {
                        throw new IllegalStateException();
                    }
                    conn.bound = true;
                    // Waits until a binder is queued on conn, or gives up after the connect timeout.
                    IBinder binder = conn.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    // A timed-out poll leaves binder null; any exception from here on is swallowed
                    // and the method returns null.
                    IDeviceIdService svc = IDeviceIdService.DeviceIdStub.asInterface(binder);
                    return svc.getDeviceId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Unbinding follows every successful bindService, whether an ID was
                        // returned or the call failed.
                        appCtx.unbindService(conn);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
