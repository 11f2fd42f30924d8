/*
 * Reads an identifier by calling a hidden no-argument obtainOaid method on the keyguard system
 * service through reflection. Any failure, including a missing method or a non-String result,
 * returns null.
 */
package com.netease.htprotect.deviceid;

import android.app.KeyguardManager;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * 通过 KeyguardManager 的隐藏方法 obtainOaid 获取 OAID
 */
public final class KeyguardOaidHelper {

    public static String getOaid(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if(keyguardManager == null){
                return null;
            }
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method method = keyguardManager.getClass().getDeclaredMethod("obtainOaid");
            method.setAccessible(true);
            return (String) method.invoke(keyguardManager);
        } catch (Exception e) {
            return null;
        }
    }
}
