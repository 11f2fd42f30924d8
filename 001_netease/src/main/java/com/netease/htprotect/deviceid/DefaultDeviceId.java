/*
 * Reads the OAID directly from a global system setting, with no service binding and no waiting.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * EMUI OAID 辅助类：系统把 OAID 存在 Settings.Global 的 pps_oaid
 */
public final class DefaultDeviceId {

    /**
     * A missing or empty setting, or any error, returns null.
     */
    public static String getDeviceId(Context context) {
        try {
            String oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
            // An empty value becomes null, so callers check for only one missing value.
            return TextUtils.isEmpty(oaid) ? null : oaid;
        } catch (Exception e) {
            return null;
        }
    }
}
