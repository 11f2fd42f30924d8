/*
 * Reads an OAID by instantiating com.android.id.impl.IdProviderImpl through reflection with its
 * no-argument constructor and calling getOAID(Context); any failure, such as the class being
 * absent, yields null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

import java.lang.reflect.Method;

public final class OaidProviderReader {

    public static String getOaid(Context appCtx) {
        try {
            Class<?> providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
            Object instance = providerClass.newInstance();
            Method getOaidMethod = providerClass.getMethod("getOAID", Context.class);
            return (String) getOaidMethod.invoke(instance, appCtx);
        } catch (Exception ignored) { }
        return null;
    }
}
