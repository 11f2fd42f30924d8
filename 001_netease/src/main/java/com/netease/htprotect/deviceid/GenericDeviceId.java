/*
 * Uses the same bind, wait, read and unbind order as the vendor classes. It passes this app's
 * package name to the service and reads the OAID without first asking whether it is supported.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * OAID from the generic MSA device id service, for systems without a vendor service of their own.
 */
public final class GenericDeviceId {

    /**
     * Returns null on any failure. It waits up to CONNECT_TIMEOUT_MILLIS for the service
     * to connect.
     */
    public static String getDeviceId(Context context) {
        String oaid = null;
        String serviceName = "com.mdid.msa";
        try {
            // Throws when the MSA package is absent, so the method returns null without binding.
            context.getPackageManager().getPackageInfo(serviceName, 0);
            Intent intent = new Intent("com.bun.msa.action.bindto.service");
            intent.setClassName(serviceName, "com.mdid.msa.service.MsaIdService");
            // Tells the service which package is asking.
            intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());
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
                    // A timed-out poll gives a null binder, so asInterface returns null. The
                    // NullPointerException that follows is caught, leaving oaid null.
                    oaid = MsaIdInterface.MsaIdInterfaceStub.asInterface(binder).getOaid();
                } catch (Exception e) {
                } finally {
                    // Runs on every path after a successful bind and releases the service.
                    try {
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
