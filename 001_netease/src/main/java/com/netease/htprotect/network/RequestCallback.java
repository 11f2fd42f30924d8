package com.netease.htprotect.network;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

final class RequestCallback extends ConnectivityManager.NetworkCallback {
    final int method;
    final byte[] body;
    final String url;
    final HashMap headers;
    final int readTimeoutFlag;
    final byte[] result[];
    final CountDownLatch latch;

    RequestCallback(int method, byte[] body, String url, HashMap headers,
            int readTimeoutFlag, byte[] result[], CountDownLatch latch) {
        this.method = method;
        this.body = body;
        this.url = url;
        this.headers = headers;
        this.readTimeoutFlag = readTimeoutFlag;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        new Thread(new Runnable() {
            final Network availableNetwork;
            final RequestCallback callback;

            {
                callback = RequestCallback.this;
                availableNetwork = network;
            }

            @Override
            public final void run() {
                try {
                    byte[] data = new byte[0];
                    if (callback.method == 1) {
                        // POST方式
                        data = HttpClient.post(availableNetwork,
                                callback.body, callback.url,
                                callback.headers, callback.readTimeoutFlag);
                    } else if (callback.method == 2) {
                        // GET方式
                        data = HttpClient.get(availableNetwork,
                                callback.url, callback.headers,
                                callback.readTimeoutFlag);
                    }
                    callback.result[0] = data;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    callback.latch.countDown();
                }
            }
        }).start();
    }
}
