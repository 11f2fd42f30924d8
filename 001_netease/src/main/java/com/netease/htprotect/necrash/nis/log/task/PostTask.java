/*
 * Runnable wrapping one HTTP POST: when run, it encodes the parameter map with UTF-8 through
 * HttpClient.encode, sends it with HttpClient.request, and relays the result to the stored
 * callback.
 */
package com.netease.htprotect.necrash.nis.log.task;

import android.text.TextUtils;

import com.netease.htprotect.necrash.nis.log.HttpClient;
import com.netease.htprotect.necrash.nis.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class PostTask implements Runnable {
    private final HttpClient.ResponseCallback callback;
    private final String url;
    private final Map params;

    public PostTask(Map params, String url, HttpClient.ResponseCallback callback) {
        this.params = params;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A missing url, params or callback skips the request, and so does an interrupted thread.
        // In every skipped case the callback is not invoked.
        if (!TextUtils.isEmpty(this.url) && this.params != null && this.callback != null && !Thread.currentThread().isInterrupted()) {
            try {
                HttpClient.request(this.url, true, false, HttpClient.encode(this.params, "utf-8"), null, null, new HttpClient.ResponseCallback() {
                    @Override
                    public final void onSuccess(String result) {
                        PostTask.this.callback.onSuccess(result);
                    }

                    @Override
                    public final void onFailure(int errorCode, String errorMsg) {
                        PostTask.this.callback.onFailure(errorCode, errorMsg);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // An encoding error is only logged, and it reaches logcat only when Logger is
                // enabled. The callback hears nothing.
                Logger.error("EncodingException" + e.getMessage());
            }
        }
    }
}
