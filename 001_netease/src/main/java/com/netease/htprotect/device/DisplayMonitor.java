/*
 * Registers a display listener whose callbacks run on a dedicated HandlerThread. Each add, change
 * or remove event updates the set of display IDs seen, then recomputes missingDisplayId as a
 * non-zero ID for which DisplayManager.getDisplay returns null. getMissingDisplayId exposes that
 * value, with 0 meaning none. initialized is set only after registration succeeds, so a call that
 * failed or found no DisplayManager is retried next time, while calls after a success do nothing.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 跟蹤 DisplayManager，快取當前無法取得的顯示 ID。
 */
public final class DisplayMonitor {

    private static volatile boolean initialized = false;
    /**
     * Written from the handler thread and read by getMissingDisplayId; 0 also means "none" because
     * ID 0 is never checked.
     */
    private static volatile int missingDisplayId = 0;

    /** 在適當時機呼叫以完成註冊（可多次呼叫）。 */
    public static synchronized void registerListener(Context ctx) {
        if (ctx == null) return;
        if (initialized) return;

        try {
            DisplayManager dm = (DisplayManager) ctx.getApplicationContext()
                    .getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return;

            // A separate looper keeps listener callbacks off the caller's thread, including the
            // main thread.
            HandlerThread ht = new HandlerThread("ht-display");
            ht.start();
            Handler h = new Handler(ht.getLooper());

            DisplayChangeListener listener = new DisplayChangeListener(dm);
            dm.registerDisplayListener(listener, h);
            initialized = true;
        } catch (Exception e) {
            // Monitoring failures should not be surfaced.
        }
    }

    /** 回傳已記錄但無法取得的顯示 ID（否則為 0）。 */
    public static synchronized int getMissingDisplayId() {
        return missingDisplayId;
    }

    private static final class DisplayChangeListener implements DisplayManager.DisplayListener {
        private final DisplayManager displayManager;
        private final Set<Integer> displayIds = new HashSet<Integer>();

        public DisplayChangeListener(DisplayManager dm) {
            this.displayManager = dm;
        }

        private void refreshMissingDisplay() {
            // Reset first, so a display that can be fetched again clears the earlier report.
            missingDisplayId = 0;

            // Iterates over a copy of the set; if several IDs are missing, the last one in HashSet
            // iteration order is kept.
            HashSet<Integer> snapshot = new HashSet<Integer>(displayIds);
            if (snapshot.size() > 0) {
                Iterator<Integer> iterator = snapshot.iterator();

                while(iterator.hasNext()) {
                    Integer displayId = iterator.next();
                    // ID 0 is the default display and is never reported.
                    if (displayId != 0) {
                        try {
                            Display disp = this.displayManager.getDisplay(displayId);
                            if (disp == null) {
                                missingDisplayId = displayId;
                            }
                        } catch (Exception e) {
                            // Monitoring failures should not be surfaced.
                        }
                    }
                }
            }
        }

        public final void onDisplayAdded(int id) {
            synchronized(this) {
                try {
                    this.displayIds.add(id);
                    this.refreshMissingDisplay();
                } catch (Exception e) {
                    // Monitoring failures should not be surfaced.
                }
            }
        }

        public final void onDisplayChanged(int id) {
            synchronized(this) {
                try {
                    // A change event also adds the ID, so a display first seen through a change is
                    // still tracked.
                    this.displayIds.add(id);
                    this.refreshMissingDisplay();
                } catch (Exception e) {
                    // Monitoring failures should not be surfaced.
                }
            }
        }

        public final void onDisplayRemoved(int id) {
            synchronized(this) {
                try {
                    // The ID leaves the set before the recompute, so a removed display is not
                    // reported as missing.
                    this.displayIds.remove(id);
                    this.refreshMissingDisplay();
                } catch (Exception e) {
                    // Monitoring failures should not be surfaced.
                }
            }
        }
    }
}
