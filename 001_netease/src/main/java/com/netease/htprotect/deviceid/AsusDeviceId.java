/*
 * Binds to a vendor service and waits for its binder through an OaidServiceConnection. It then
 * asks whether the id is supported and reads the OAID. Once binding has succeeded, the service is
 * unbound on every path.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * ASUS OAID 辅助类
 */
public final class AsusDeviceId {

    /**
     * Returns null on any failure, or when the service says it is not supported. It waits
     * up to CONNECT_TIMEOUT_MILLIS for the service to connect.
     */
    public static String getDeviceId(Context context) {
        String oaid = null;
        String serviceName = "com.asus.msa.SupplementaryDID";
        try {
            // Throws when the service package is not installed, which skips binding and returns
            // null.
            context.getPackageManager().getPackageInfo(serviceName, 0);
            Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
            intent.setComponent(new ComponentName(serviceName, "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
            OaidServiceConnection connection = new OaidServiceConnection();
            // When bindService returns false nothing was bound, so no unbind is attempted.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // 每个连接只允许取一次 binder
                    if (connection.bound) {
                        throw new IllegalStateException();
                    }
                    connection.bound = true;
                    // Blocks the calling thread until the connection delivers a binder. On timeout
                    // poll returns null, and any failure that follows is caught, leaving oaid
                    // null.
                    IBinder binder = connection.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    AsusDidAidlInterface did = AsusDidAidlInterface.AsusDidAidlStub.asInterface(binder);
                    if (did.isSupported()) {
                        oaid = did.getOaid();
                    }
                } catch (Exception e) {
                } finally {
                    // Unbinding in finally releases the service whether the read succeeded, threw
                    // or timed out.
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
