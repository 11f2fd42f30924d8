/*
 * Delegates to GenericDeviceId, so it blocks and fails exactly as that class does.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

/**
 * This system keeps no id service of its own; its OAID comes from the generic MSA service.
 */
public final class UnbrandedDeviceId {

    public static String getDeviceId(Context context) {
        return GenericDeviceId.getDeviceId(context);
    }
}
