/*
 * Names the package that launched an activity, trying the calling package first and the referrer
 * second.
 */
package com.netease.htprotect.device;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

public final class ActivityTagResolver {

    /**
     * The package that started the activity: its calling package, else the host of its referrer
     * (android-app://package), else "".
     */
    public static String resolve(Activity activity) {
        // An exception from either lookup is swallowed, and the method returns the empty result
        // instead of passing the error on.
        try {
            String pkg = activity.getCallingPackage();
            if (!TextUtils.isEmpty(pkg)) {
                return pkg;
            }
            Uri referrer = activity.getReferrer();
            if (referrer != null && !TextUtils.isEmpty(referrer.getHost())) {
                return referrer.getHost();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
