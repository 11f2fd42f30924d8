/*
 * Retrieves a device identifier from a vendor service. After checking that its package is
 * installed, it binds to a named service class. It waits on the calling thread up to 2000 ms for
 * OaidServiceConnection to queue the binder, then calls getDeviceId. The binding is dropped
 * afterwards, and any failure returns null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * Samsung OAID 辅助类
 */
public final class SamsungOaidHelper {

    /**
     * Returns null on any failure. It waits up to CONNECT_TIMEOUT_MILLIS for the service
     * to connect.
     */
    public static String getOaid(Context context) {
        String oaid = null;
        String serviceName = "com.samsung.android.deviceidservice";
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(serviceName, 0);
            Intent intent = new Intent();
            String pkgName = "com.samsung.android.deviceidservice";
            String className = "com.samsung.android.deviceidservice.DeviceIdService";

            // setClassName makes the intent explicit by naming both package and class.
            intent.setClassName(pkgName, className);
            OaidServiceConnection connection = new OaidServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // 每个连接只允许取一次 binder
                    if (connection.bound) {
                        throw new IllegalStateException();
                    }
                    connection.bound = true;
                    IBinder binder = connection.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    // A timed-out poll passes null to asInterface. Any exception that follows is
                    // swallowed and leaves oaid null.
                    oaid = SamsungDeviceIdService.SamsungDeviceIdStub.asInterface(binder).getDeviceId();
                } catch (Exception e) {
                } finally {
                    try {
                        // Runs whether the call succeeded or not, releasing the bind.
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return oaid;
    }
}
