/*
 * Looks up a device identifier from a vendor device-ID service. It binds to that service, waits on
 * the calling thread for the binder that OaidServiceConnection queues, makes one remote getOaid
 * call with this app's package name, and then unbinds. Every failure ends in a null result.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * Coolpad OAID 辅助类
 */
public final class CoolpadOaidHelper {

    /**
     * Returns null on any failure. This covers a missing package, a refused bind and a remote
     * error. The calling thread waits up to CONNECT_TIMEOUT_MILLIS for the
     * service to connect.
     */
    public static String getOaid(Context context) {
        String oaid = null;
        String serviceName = "com.coolpad.deviceidsupport";
        try {
            PackageManager packageManager = context.getPackageManager();
            // Throws when the package is not installed, which jumps to the outer catch and skips
            // binding.
            packageManager.getPackageInfo(serviceName, 0);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(serviceName, "com.coolpad.deviceidsupport.DeviceIdService"));
            OaidServiceConnection connect = new OaidServiceConnection();
            if (context.bindService(intent, connect, Context.BIND_AUTO_CREATE)) {
                try {
                    // 每个连接只允许取一次 binder
                    if (connect.bound) {
                        throw new IllegalStateException();
                    }
                    connect.bound = true;
                    // poll returns null if no binder arrives within 2000 ms, and that null is
                    // passed on to asInterface.
                    IBinder binder = connect.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    oaid = CoolpadDeviceIdInterface.CoolpadDeviceIdStub.asInterface(binder).getOaid(context.getPackageName());
                } catch (Exception e) {
                } finally {
                    try {
                        // Runs on success, timeout or remote error, so the bind is released
                        // whenever bindService succeeded.
                        context.unbindService(connect);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return oaid;
    }
}
