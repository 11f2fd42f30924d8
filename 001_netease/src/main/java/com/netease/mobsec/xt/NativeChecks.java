package com.netease.mobsec.xt;

/**
 * Declares three static native methods, which work only once their library is loaded.
 */
public class NativeChecks {
    public static native void ess(boolean srcFlag, int startKind);
    public static native String efb();
    public static native boolean esp();

}
