/*
 * Reads an identifier and its limit flag from the global settings table into an OaidState. It also
 * separately checks whether a given package installs a service answering an identifier-service
 * action. Both methods swallow errors and report null or false.
 */
package com.netease.htprotect.deviceid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;

/**
 * Settings OAID 辅助类
 */
public final class SettingsOaidHelper {

    /**
     * 获取 OaidState 失败返回 null
     */
    static OaidState getOaidState(Context context) {
        // The settings reads are only tried on API 24 and later, and older releases go straight to
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                final ContentResolver resolver = context.getContentResolver();
                final String oaid = Settings.Global.getString(resolver, "oaid");
                final String oaidLimit = Settings.Global.getString(resolver, "oaid_limit_state");
                if (TextUtils.isEmpty(oaid) || TextUtils.isEmpty(oaidLimit)) {
                    return null;
                }
                // parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
                // give limited = false.
                return new OaidState(oaid, Boolean.parseBoolean(oaidLimit));
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * 是否存在荣耀 OAID 服务
     */
    public static  boolean isHonorOaidAvailable(Context context) {
        try {
            String serviceName = "com.hihonor.id";
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(serviceName, 0);
            Intent intent = new Intent("com.hihonor.id.HnOaIdService");
            intent.setPackage(serviceName);
            // The package must exist and also expose at least one service for the action. An
            // installed package without such a service returns false.
            List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * OAID 数据类
     */
    static final class OaidState {
        /**
         * Package-private, so callers in this package read it directly.
         */
        final String oaid;
        /**
         * OAID 是否限制
         */
        private final boolean limited;

        public OaidState(String oaid, boolean limited) {
            this.oaid = oaid;
            this.limited = limited;
        }
    }
}
