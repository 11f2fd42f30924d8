/*
 * Reads the advertising identifier by binding to the platform's advertising-id service and making
 * raw Binder transactions on it. getAdvertisingId calls fetchInfo. fetchInfo must run off the main
 * thread and requires the store package to be a system app. It then binds with a ServiceConn,
 * waits up to the connection's timeout for the IBinder, wraps it in AdvertisingIdService, and
 * reads the id and the limit-tracking flag before unbinding. Every failure on this path is caught
 * in getAdvertisingId and becomes a null result.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AdvertisingIdFetcher {
    /**
     * Never throws. A main-thread call, a missing or non-system store package, a failed bind, a
     * binder timeout or a remote error all end in the empty catch, and the method returns null.
     */
    public static String getAdvertisingId(Context context) {
        try {
            AdInfo adInfo = fetchInfo(context);
            return adInfo.advertisingId;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 远程服务
     */
    static final class AdvertisingIdService implements IInterface {

        /**
         * Binder handed over by ServiceConn through the queue. It is null if the 2000 ms wait
         * timed out; the first transact then throws a NullPointerException, which getAdvertisingId
         * swallows.
         */
        private final IBinder binder;

        public AdvertisingIdService(IBinder iBinder) {
            this.binder = iBinder;
        }

        @Override
        public final IBinder asBinder() {
            return binder;
        }

        /**
         * 调用远程服务获取Advertising Id/adid
         */
        public final String getId() throws RemoteException {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            String id;
            try {
                // The token must match the descriptor the remote side enforces; otherwise the
                // remote reports an error, which readException rethrows here.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1 returns the id. Flags 0 make the call synchronous, so this
                // thread blocks until the reply parcel is filled.
                this.binder.transact(1, data, reply, 0);
                // Rethrows any exception the remote side wrote into the reply before the string is
                // read.
                reply.readException();
                id = reply.readString();
            } finally {
                // Recycling in finally returns both pooled parcels even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        /**
         * 调用远程服务判断limit ad tracking是否开启
         */
        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            boolean limit = false;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends one int argument after the token as the request payload for transaction 2.
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any non-zero int in the reply counts as enabled.
                limit = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limit;
        }
    }

    public static final class AdInfo {
        private final boolean limitAdTracking;
        final String advertisingId;

        AdInfo(final String id, final boolean limitAdTrackingEnabled) {
            this.advertisingId = id;
            this.limitAdTracking = limitAdTrackingEnabled;
        }
    }

    /**
     * 远程服务连接回调
     */
    static final class ServiceConn implements ServiceConnection {

        boolean bound = false;
        /**
         * Capacity 1: holds the single binder delivered by onServiceConnected until fetchInfo
         * polls it.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue;
        /**
         * Upper bound in milliseconds for fetchInfo's wait on the binder; the constructor sets it
         * to 2000.
         */
        long timeoutMillis;

        public ServiceConn() {
            binderQueue = new LinkedBlockingQueue<IBinder>(1);
            this.timeoutMillis = 2000L;
        }

        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            try {
                // put blocks if the queue already holds an untaken binder, for example when a
                // second connection callback arrives before fetchInfo has polled.
                this.binderQueue.put(iBinder);
            } catch (InterruptedException ex) {
                // ignore
            }
        }

        public final void onServiceDisconnected(final ComponentName componentName) {
        }
    }

    /**
     * google的advertising id元数据获取
     */
    private static AdInfo fetchInfo(final Context context) throws Exception {
        // Connection callbacks are delivered on the main looper by default, so a main-thread
        // caller would wait on the queue for a callback that cannot run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }
        // 判断com.android.vending是否为系统应用
        final PackageManager packageManager = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException when the package is absent. The exception
        // propagates and ends as a null id.
        final ApplicationInfo appInfo = packageManager.getPackageInfo("com.android.vending", 0).applicationInfo;
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            throw new IllegalStateException("Google Play Services is not system app");
        }

        final ServiceConn connection = new ServiceConn();
        final Intent service = new Intent("com.google.android.gms.ads.identifier.service.START");
        service.setPackage("com.google.android.gms");
        // 尝试绑定服务
        if (context.bindService(service, connection, Context.BIND_AUTO_CREATE)) {
            try {
                if (connection.bound) {
                    throw new IllegalStateException();
                }
                connection.bound = true;
                // poll returns null after timeoutMillis (2000 ms) if onServiceConnected has not
                // delivered a binder yet.
                final AdvertisingIdService adService = new AdvertisingIdService(connection.binderQueue.poll(
                        connection.timeoutMillis, TimeUnit.MILLISECONDS));
                // The two remote calls run in sequence on this worker thread; if the first throws,
                // the second never runs.
                return new AdInfo(adService.getId(), adService.isLimitAdTrackingEnabled());
            } finally {
                context.unbindService(connection);
            }
        } else {
            throw new IOException("Google Play connection failed");
        }
    }
}
