package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class OaidServiceConnection implements ServiceConnection {
    /**
     * No idle core threads, at most three workers, and up to 2048 queued tasks. Tasks beyond that
     * are silently discarded.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * How long a caller waits for onServiceConnected to hand over the binder.
     */
    static final long CONNECT_TIMEOUT_MILLIS = 2000L;
    boolean bound = false;
    /**
     * Holds at most one binder. offer does not block, and a second binder arriving while one is
     * waiting is dropped.
     */
    final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

    public final void onServiceConnected(ComponentName componentName, final IBinder service) {
        // Hands the binder to the thread waiting in poll() by way of a pool thread.
        executor.execute(new Runnable() {
            public final void run() {
                try {
                    OaidServiceConnection.this.binderQueue.offer(service);
                } catch (Throwable th) {
                }
            }
        });
    }

    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
