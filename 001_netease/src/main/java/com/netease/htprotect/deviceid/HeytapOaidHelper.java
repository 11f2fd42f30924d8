/*
 * Fetches an open identifier from a vendor service. It first checks that the service package is
 * installed with a nonzero version, then binds to its identify service and waits for the binder.
 * It calls getOpenId with this app's package name, the SHA-1 hex of its first signing certificate
 * and the request type "OUID". Calls are serialized by the class lock, main-thread calls are
 * refused, and any failure yields null.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

/**
 * Heytap OUID 辅助类
 */
public final class HeytapOaidHelper {

    private static boolean isServiceVersionSupported(Context context) {
        try {
            String serviceName = "com.heytap.openid";
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(serviceName, 0);

            // getLongVersionCode exists from API 28, while older releases only have the int
            // versionCode. A missing package throws and returns false, and a version of 0 is
            // treated as unsupported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi != null && pi.getLongVersionCode() >= 1;
            } else {
                return pi != null && pi.versionCode > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 调用 SDK 获取 OUID，会阻塞等待服务连接，不能在主线程调用
     * @return 当前设备支持且获取成功时返回 OUID，否则返回 null
     */
    public static synchronized String getOaid(Context context) {
        // Service connection callbacks arrive on the main thread. A main-thread wait below would
        // be for a callback that can never run, so it returns null instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        if (!isServiceVersionSupported(context)) {
            return null;
        }
        String oaid = null;
        try {
            Intent intent = new Intent();
            String className = "com.heytap.openid.IdentifyService";
            String pkgName = "com.heytap.openid";
            // Both the action and the explicit component are set, so the intent names the exact
            // service.
            String action = "action." + pkgName + ".OPEN_ID_SERVICE";
            intent.setComponent(new ComponentName(pkgName, className));
            intent.setAction(action);
            OaidServiceConnection connection = new OaidServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // 每个连接只允许取一次 binder
                    if (connection.bound) {
                        throw new IllegalStateException();
                    }
                    connection.bound = true;
                    // A null result after 2000 ms reaches fetchOaid through asInterface, which
                    // returns null for it, and fetchOaid then returns null.
                    IBinder binder = connection.binderQueue.poll(
                            OaidServiceConnection.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    oaid = fetchOaid(OpenIdInterface.OpenIdStub.asInterface(binder), context);
                } catch (Exception e) {
                } finally {
                    try {
                        // Unbinds after every attempt that bound, whatever the outcome.
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    private static String fetchOaid(OpenIdInterface binder, Context context) {
        if (binder == null) {
            return null;
        }
        String oaid = null;
        try {
            String pkgName = context.getPackageName();
            Signature[] signatures = getSignatures(context, pkgName);
            // Only the first signature is hashed. With no signatures the hash is null, and that
            // null is still sent as the key.
            Signature s = (signatures == null || signatures.length <= 0) ? null : signatures[0];
            oaid = binder.getOpenId(pkgName, sha1Hex(s), "OUID");
        } catch (Exception e) {
        }
        // An empty reply is turned into null, so callers only have to test for null.
        return TextUtils.isEmpty(oaid) ? null : oaid;
    }

    private static Signature[] getSignatures(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            return pi.signatures;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha1Hex(Signature signature) {
        if (signature == null) {
            return null;
        }

        byte[] sign = signature.toByteArray();
        try {
            // Digests the certificate bytes, and the 20-byte SHA-1 result becomes 40 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(sign);
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Setting bit 8 forces three hex digits, so substring keeps any leading zero. Byte
                // 0x0A gives "10a" and then "0a"; byte -1 masks to 0xFF, gives "1ff" and then
                // "ff".
                String str = Integer.toHexString(b & 0xFF | 0X100).substring(1, 3);
                hexString.append(str);
            }
            return hexString.toString();
        } catch (Exception e) {
        }
        return null;
    }
}
