/*
 * Gets an identifier by binding to a service found by action within a fixed package. It waits up
 * to 2000 ms for the binder queued by OaidServiceConnection and calls getOaid on it with no
 * arguments. The binding is released afterwards, and every failure leaves the result null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * MSA OAID 辅助类
 */
public final class MsaOaidHelper {

    /**
     * Returns null on any failure. The calling thread waits up to CONNECT_TIMEOUT_MILLIS for the
     * service to connect.
     */
    public static String getOaid(Context context) {
        String oaid = null;
        String serviceName = "com.android.creator";
        try {
            PackageManager pm = context.getPackageManager();
            // A missing package throws here, so no bind is attempted.
            pm.getPackageInfo(serviceName, 0);
            Intent intent = new Intent("android.service.action.msa");
            // Restricting the action to one package makes the intent resolve only to that
            // package's service.
            intent.setPackage(serviceName);
            OaidServiceConnection connect = new OaidServiceConnection();
            if (context.bindService(intent, connect, Context.BIND_AUTO_CREATE)) {
                try {
                    // 每个连接只允许取一次 binder
                    if (connect.bound) {
                        throw new IllegalStateException();
                    }
                    connect.bound = true;
                    // Times out to null when onServiceConnected has not offered a binder in time.
                    IBinder binder = connect.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    oaid = MsaIdInterface.MsaIdInterfaceStub.asInterface(binder).getOaid();
                } catch (Exception e) {
                } finally {
                    try {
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
