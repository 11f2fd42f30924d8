/*
 * A process-wide switch that is closed at load and stays open once allow runs; volatile makes the
 * opening visible to every thread.
 */
package com.netease.htprotect.privacy;

/**
 * Opens once the app has started the SDK in this process.
 */
public final class PrivacyGate {
    private static volatile boolean allowed = false;

    public static boolean isAllowed() {
        return allowed;
    }

    public static void allow() {
        allowed = true;
    }
}
