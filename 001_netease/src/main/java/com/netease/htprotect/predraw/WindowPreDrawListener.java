/*
 * Registered on a window's view tree, it counts the views once at the first pre-draw. It then
 * passes the activity name and the count to the callback.
 */
package com.netease.htprotect.predraw;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Reports the activity name with the number of views under the window's decor view at the first
 * pre-draw, then removes itself. Drawing always goes on.
 */
public final class WindowPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final Window window;
    private final String activityName;
    private final EventCallback callback;

    public WindowPreDrawListener(Window window, String activityName, EventCallback callback) {
        this.window = window;
        this.activityName = activityName;
        this.callback = callback;
    }

    @Override
    public boolean onPreDraw() {
        View decorView = window.getDecorView();
        // Removed before reporting, so later frames do not report again.
        decorView.getViewTreeObserver().removeOnPreDrawListener(this);
        callback.onEvent(activityName, countViews(decorView));
        return true;
    }

    /**
     * Counts descendants but not the root. For example, a decor view holding one leaf and one
     * group of three leaves gives (1+0)+(1+3) = 5.
     */
    private static int countViews(View view) {
        int count = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += 1 + countViews(group.getChildAt(i));
            }
        }
        return count;
    }
}
