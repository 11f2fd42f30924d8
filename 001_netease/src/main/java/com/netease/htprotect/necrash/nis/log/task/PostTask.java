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

    public PostTask(Map map, String str, HttpClient.ResponseCallback callback) {
        this.params = map;
        this.url = str;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // If the URL is empty, params or callback is null, or the thread is interrupted, the task
        // returns without calling the callback.
        if (!TextUtils.isEmpty(this.url) && this.params != null && this.callback != null && !Thread.currentThread().isInterrupted()) {
            try {
                // Params are sent as a UTF-8 encoded body, and the result is relayed unchanged to
                // the caller's callback.
                HttpClient.request(this.url, true, false, HttpClient.encode(this.params, "utf-8"), null, null, new HttpClient.ResponseCallback() {
                    @Override
                    public final void onSuccess(String str) {
                        PostTask.this.callback.onSuccess(str);
                    }

                    @Override
                    public final void onFailure(int i, String str) {
                        PostTask.this.callback.onFailure(i, str);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                Logger.error("EncodingException" + e.getMessage());
            }
        }
    }
}
