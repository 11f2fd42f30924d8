/*
 * Delegates to GenericDeviceId, with the same binding, blocking wait and null result on failure.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

/**
 * A system with ro.build.skyui_version keeps no id service of its own; its OAID comes from the generic MSA service.
 */
public final class SkyuiDeviceId {

    public static String getDeviceId(Context context) {
        return GenericDeviceId.getDeviceId(context);
    }
}
