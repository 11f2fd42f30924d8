/*
 * Supplies the crash uploader with device fields. getBaseParams builds the package, app version,
 * model and OS version, and buildLogInfo adds the crash text under "crash".
 */
package com.netease.htprotect.necrash.nis.crashreport;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports this app's crashes. The system property htprotect.crash.url, when set, points uploads
 * at another server.
 */
public final class CrashReporter extends CrashReportHandler {
    public static final String UPLOAD_URL_PROPERTY = "htprotect.crash.url";

    private final Context context;

    public CrashReporter(Context context) {
        this.context = context;
        // System.getProperty reads a Java property of this process, not an Android system
        // property. When it is empty or unset, the upload URL is left as it was.
        String url = System.getProperty(UPLOAD_URL_PROPERTY);
        if (!TextUtils.isEmpty(url)) {
            setCrashUploadUrl(url);
        }
    }

    @Override
    protected Map getBaseParams() {
        Map<String, String> params = new HashMap<String, String>();
        String version = null;
        try {
            // If the lookup fails or versionName is null, an empty appVersion is sent instead of
            // failing the report.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        params.put("package", context.getPackageName());
        params.put("appVersion", version == null ? "" : version);
        params.put("model", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        return params;
    }

    @Override
    protected Map buildLogInfo(String logInfo) {
        // getBaseParams returns a fresh map on each call, so the added crash key never carries
        // over into later reports.
        Map params = getBaseParams();
        params.put("crash", logInfo);
        return params;
    }
}
