/*
 * Runs one HTTP request over a cellular network, blocking the caller until it finishes or 30 s
 * pass. fetchOverCellular asks ConnectivityManager for an internet-capable cellular network and
 * hands the request to RequestCallback, which runs it on a thread once the network is available.
 * The caller then waits on a shared latch and reads the result from a one-slot array the callback
 * fills.
 */
package com.netease.htprotect.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NetworkFetcher {
    // 使用蜂窝网络
    public static byte[] fetchOverCellular(Context context,
            int method, byte[] body, String url,
            HashMap headers, int readTimeoutFlag) {
        // With no context, returns null before any network request is made.
        if (null == context) {
            return null;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context
                        .CONNECTIVITY_SERVICE);
        NetworkRequest request =
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        final CountDownLatch latch = new CountDownLatch(1);
        // 结果缓冲区
        final byte[][] result = { null };

        // 发起网络请求并设置回调处理
        RequestCallback callback = new RequestCallback(method, body, url, headers,
                readTimeoutFlag, result, latch);
        cm.requestNetwork(request, callback);

        // 等待返回
        try {
            // After 30 s without a countDown, await returns false and the slot still holds null,
            // which is what the caller receives. An interrupt is re-asserted on the thread so
            // callers can observe it.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Releases the cellular request, so no later onAvailable starts another request.
        cm.unregisterNetworkCallback(callback);
        return result[0];
    }
}
