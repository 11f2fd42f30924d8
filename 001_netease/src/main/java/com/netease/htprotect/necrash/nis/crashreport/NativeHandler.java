/*
 * Installs itself as the process's default uncaught exception handler and keeps the one it
 * replaced. init sets the folder and callback; uncaughtException writes the thread name and stack
 * trace to a file there, reports the path, then chains to the previous handler. release puts the
 * previous handler back.
 */
package com.netease.htprotect.necrash.nis.crashreport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches a crash of any thread of this process: writes it to a new file in the crash folder,
 * tells the callback, then hands the crash to the handler that was installed before.
 */
final class NativeHandler implements Thread.UncaughtExceptionHandler {
    private static final NativeHandler instance = new NativeHandler();

    private Thread.UncaughtExceptionHandler previous;
    /**
     * Prevents a second install, which would store this object as previous and make
     * uncaughtException call itself without end.
     */
    private boolean installed = false;
    /**
     * Volatile because the crashing thread reads these fields without taking the lock.
     */
    private volatile String crashDir;
    private volatile NativeCrashCallback callback;

    static NativeHandler getInstance() {
        return instance;
    }

    synchronized void init(String crashDir, String soPath, NativeCrashCallback callback) {
        this.crashDir = crashDir;
        this.callback = callback;
        // A second init only updates the folder and the callback.
        if (!installed) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    synchronized void release() {
        if (installed) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            installed = false;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            StringWriter text = new StringWriter();
            text.append("thread: ").append(thread.getName()).append('\n');
            error.printStackTrace(new PrintWriter(text));
            // Each crash gets a unique crash_ name, so repeated crashes never overwrite each
            // other. If init never ran, the null folder makes this throw and nothing is written.
            File file = File.createTempFile("crash_", ".log", new File(crashDir));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.toString().getBytes("utf-8"));
            } finally {
                out.close();
            }
            callback.onCrash(file.getAbsolutePath());
        } catch (Exception ignored) {
        }
        // Reached even when writing failed, so the earlier handler still sees every crash.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
