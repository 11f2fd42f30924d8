/*
 * Reads Android system properties without a compile-time dependency on the hidden SystemProperties
 * class.
 */
package com.netease.htprotect.deviceid;

import java.lang.reflect.Method;

public final class SystemPropertyReader {

    /**
     * Reads an android.os.SystemProperties value by reflection. An unset key, or any failure,
     * gives defaultValue.
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
            Method get = propertiesClass.getMethod("get", String.class, String.class);
            // get is static, so invoke takes null as its target. The cast relies on the call
            // returning a String.
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
