/*
 * Asks a system content provider for the OAID through a provider call rather than a service
 * binding, so nothing waits on a connection.
 */
package com.netease.htprotect.deviceid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Nubia OAID 辅助类
 */
public final class NubiaDeviceId {

    /**
     * Calls getOAID on the system identity provider; a code other than 0, an empty id or any
     * failure returns null.
     */
    public static String getDeviceId(Context context) {
        ContentProviderClient client = null;
        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            client = context.getContentResolver().acquireContentProviderClient(uri);
            // Null when no provider is registered for that authority.
            if (client == null) {
                return null;
            }
            Bundle bundle = client.call("getOAID", null, null);
            // A missing code reads as -1, so only an explicit 0 counts as success.
            if (bundle == null || bundle.getInt("code", -1) != 0) {
                return null;
            }
            String oaid = bundle.getString("id");
            return TextUtils.isEmpty(oaid) ? null : oaid;
        } catch (Exception e) {
            return null;
        } finally {
            // Closing here also covers the early returns that happen after a client was acquired.
            if (client != null) {
                client.close();
            }
        }
    }
}
