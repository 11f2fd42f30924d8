/*
 * Reads an identifier from the secure settings table under "oaid". It returns the value only when
 * it has the 36-character form, and null otherwise or on error.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Secure Settings OAID 辅助类
 */
public final class SecureSettingsOaidHelper {

    public static String getOaid(Context context) {
        try {
            String oaid = Settings.Secure.getString(context.getContentResolver(), "oaid");
            if (TextUtils.isEmpty(oaid)) {
                return null;
            }

            // 只接受 36 位且非全零的 OAID
            if (oaid.length() == 36 && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                return oaid;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
