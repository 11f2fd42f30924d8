package com.netease.htprotect.necrash.nis.log.task;

import android.text.TextUtils;

import com.netease.htprotect.necrash.nis.log.HttpClient;

import java.util.Map;

public final class GetTask implements Runnable {
    private final HttpClient.ResponseCallback callback;
    private final String url;
    private final Map params;

    private GetTask(Map map, String str, HttpClient.ResponseCallback callback) {
        this.params = map;
        this.url = str;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Unlike PostTask there is no interrupt check. An empty URL or a null params or callback
        // skips the request without any callback.
        if (!TextUtils.isEmpty(this.url) && this.params != null && this.callback != null) {
            HttpClient.get(this.url, this.params, new HttpClient.ResponseCallback() {
                @Override
                public final void onSuccess(String str) {
                    GetTask.this.callback.onSuccess(str);
                }

                @Override
                public final void onFailure(int i, String str) {
                    GetTask.this.callback.onFailure(i, str);
                }
            });
        }
    }
}
