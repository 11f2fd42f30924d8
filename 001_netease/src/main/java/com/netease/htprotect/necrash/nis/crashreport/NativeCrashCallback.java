/*
 * Lets the crash handler announce each crash file it has just written.
 */
package com.netease.htprotect.necrash.nis.crashreport;

public interface NativeCrashCallback {
    /**
     * Called with the path of the crash file just written.
     */
    void onCrash(String path);
}
