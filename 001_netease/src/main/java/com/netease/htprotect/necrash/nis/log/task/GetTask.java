/*
 * Runnable wrapping one HTTP GET: when run, it hands the url and parameter map to HttpClient.get
 * and relays success or failure to the stored callback through a forwarding wrapper.
 */
package com.netease.htprotect.necrash.nis.log.task;

import android.text.TextUtils;

import com.netease.htprotect.necrash.nis.log.HttpClient;

import java.util.Map;

public final class GetTask implements Runnable {
    private final HttpClient.ResponseCallback callback;
    private final String url;
    private final Map params;

    private GetTask(Map params, String url, HttpClient.ResponseCallback callback) {
        this.params = params;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // If the url is empty or params or callback is null, run returns quietly and the callback
        // is never called, so the caller gets no failure report.
        if (!TextUtils.isEmpty(this.url) && this.params != null && this.callback != null) {
            HttpClient.get(this.url, this.params, new HttpClient.ResponseCallback() {
                @Override
                public final void onSuccess(String result) {
                    GetTask.this.callback.onSuccess(result);
                }

                @Override
                public final void onFailure(int errorCode, String errorMsg) {
                    GetTask.this.callback.onFailure(errorCode, errorMsg);
                }
            });
        }
    }
}
