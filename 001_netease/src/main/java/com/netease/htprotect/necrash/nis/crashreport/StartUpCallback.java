package com.netease.htprotect.necrash.nis.crashreport;

import com.netease.htprotect.necrash.nis.log.HttpClient;
import com.netease.htprotect.necrash.nis.log.Logger;

/**
 * Only logs the outcome under the BaseNdkHandler tag. The stored handler is never read here.
 */
final class StartUpCallback implements HttpClient.ResponseCallback {
    /**
     * the enclosing handler
     */
    final CrashReportHandler handler;

    private StartUpCallback(CrashReportHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onSuccess(String response) {
        Logger.info("BaseNdkHandler", "start success");
    }

    @Override
    public final void onFailure(int errorCode, String msg) {
        Logger.info("BaseNdkHandler", "start error" + msg);
    }
}
