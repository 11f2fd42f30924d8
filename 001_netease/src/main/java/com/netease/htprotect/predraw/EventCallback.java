/*
 * Receives a named event together with one integer value.
 */
package com.netease.htprotect.predraw;

public interface EventCallback {
    void onEvent(String eventName, int eventCode);
}
