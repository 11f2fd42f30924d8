/*
 * Network callback that, once the requested network comes up, runs the stored request on a new
 * thread over that network. The outcome goes back through a shared result slot and latch. method 1
 * selects POST and 2 selects GET, and the latch is counted down whatever happens, so the caller
 * waiting in NetworkFetcher is released.
 */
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
    /**
     * One-element array shared with the caller. The worker writes index 0 before counting down the
     * latch, and the caller reads it after await.
     */
    final byte[][] result;
    final CountDownLatch latch;

    RequestCallback(int method, byte[] body, String url, HashMap headers,
            int readTimeoutFlag, byte[][] result, CountDownLatch latch) {
        this.method = method;
        this.body = body;
        this.url = url;
        this.headers = headers;
        this.readTimeoutFlag = readTimeoutFlag;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onAvailable(final Network network) {
        super.onAvailable(network);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // A method value other than 1 or 2 leaves this empty array, so the caller
                    // receives zero bytes rather than null.
                    byte[] data = new byte[0];
                    if (method == 1) {
                        // POST方式
                        data = HttpClient.post(network,
                                body, url,
                                headers, readTimeoutFlag);
                    } else if (method == 2) {
                        // GET方式
                        data = HttpClient.get(network,
                                url, headers,
                                readTimeoutFlag);
                    }
                    result[0] = data;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Counting down in finally releases the waiting caller even when the request
                    // throws.
                    latch.countDown();
                }
            }
        }).start();
    }
}
