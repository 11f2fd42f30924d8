/*
 * Reads an OAID through reflection on android.app.ZteDeviceIdentifyManager: its Context
 * constructor and getOAID(Context) are made accessible, an instance is built with the given
 * context and queried, and any failure returns null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class ZteDeviceIdReader {

    public static String getOaid(Context appCtx) {
        try {
            Class<?> mgrClass = Class.forName("android.app.ZteDeviceIdentifyManager");
            Constructor<?> ctor = mgrClass.getDeclaredConstructor(Context.class);
            ctor.setAccessible(true);
            Method oaidMethod = mgrClass.getDeclaredMethod("getOAID", Context.class);
            oaidMethod.setAccessible(true);
            Object mgrInstance = ctor.newInstance(appCtx);
            return (String) oaidMethod.invoke(mgrInstance, appCtx);
        } catch (Exception ignored) { }
        return null;
    }
}
