/*
 * Static logging helper shared by the whole process that forwards messages to Android's Log under
 * one base tag, and writes nothing unless the enabled flag is set. Each level has a one-argument
 * form that reuses the base tag and a two-argument form that adds a sub-tag. Only info messages
 * get the calling thread, class and method appended.
 */
package com.netease.htprotect.necrash.nis.log;

import android.util.Log;

public class Logger {
    /**
     * Shared by every call and false by default, so all four levels stay silent until it is set.
     */
    private static boolean enabled = false;
    private static String tag = "BASE_SDK_LOG";

    private static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Set the log tag.
     */
    private static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void info(String msg) {
        info(tag, msg);
    }

    private static void warn(String msg) {
        warn(tag, msg);
    }

    public static void debug(String msg) {
        debug(tag, msg);
    }

    public static void error(String msg) {
        error(tag, msg);
    }

    public static void info(String tagSecond, String msg) {
        if (enabled) {
            String resultTag = tag;
            // A sub-tag equal to the base tag is not repeated. With tag BASE_SDK_LOG, sub-tag Net
            // gives BASE_SDK_LOG.Net, while the one-argument overloads pass the tag itself and get
            // plain BASE_SDK_LOG.
            if (!tag.equals(tagSecond)) {
                resultTag = tag + "." + tagSecond;
            }
            Log.i(resultTag, appendCaller(msg));
        }
    }

    private static void warn(String tagSecond, String msg) {
        if (enabled) {
            String resultTag = tag;
            if (!tag.equals(tagSecond)) {
                resultTag = tag + "." + tagSecond;
            }
            Log.w(resultTag, msg);
        }
    }

    private static void debug(String tagSecond, String msg) {
        if (enabled) {
            String resultTag = tag;
            if (!tag.equals(tagSecond)) {
                resultTag = tag + "." + tagSecond;
            }
            Log.d(resultTag, msg);
        }
    }

    public static void error(String tagSecond, String msg) {
        if (enabled) {
            String resultTag = tag;
            if (!tag.equals(tagSecond)) {
                resultTag = tag + "." + tagSecond;
            }
            Log.e(resultTag, msg);
        }
    }

    private static String appendCaller(String msg) {
        final StringBuilder sb = new StringBuilder();

        // If callerInfo finds no qualifying frame it returns null, and StringBuilder appends the
        // text null after the arrow.
        return sb.append(msg).append("---->").append(callerInfo()).toString();
    }

    private static String callerInfo() {
        Thread thread = Thread.currentThread();
        StackTraceElement[] elements = thread.getStackTrace();

        // first frame outside the VM's stack helper, Thread and this logger
        for (StackTraceElement e : elements) {
            if (!e.getClassName().equals("dalvik.system.VMStack") &&
                !e.getClassName().equals(Thread.class.getName()) &&
                !e.getClassName().equals(Logger.class.getName())) {
                // Frames run from innermost outward, so the first frame that passes the filter is
                // the method that called into Logger, and only that one is reported.
                return "[Thread:" + thread.getName()
                        + ", Class:" + e.getClassName()
                        + ", Function:" + e.getMethodName() + "]";
            }
        }

        return null;
    }
}
