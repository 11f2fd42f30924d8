/*
 * Holds a class lock while starting, so the native library is loaded only once. It then starts
 * crash reporting with a folder under the app's files directory and the library's file name.
 */
package com.netease.htprotect.core;

import android.content.Context;

import com.netease.htprotect.necrash.nis.crashreport.CrashReporter;

import java.io.File;

/**
 * Loads the engine library and starts crash reporting, once per process whoever calls first.
 */
public class ProtectorImpl implements Protector {
    private static final String ENGINE_LIBRARY = "htprotect";
    private static boolean started = false;

    @Override
    public void init(Context context) {
        synchronized (ProtectorImpl.class) {
            if (started) {
                return;
            }
            System.loadLibrary(ENGINE_LIBRARY);
            // Set only after loadLibrary returns. A load that throws leaves it false, and a later
            // init tries again.
            started = true;
        }
        Context appContext = context.getApplicationContext();
        new CrashReporter(appContext).startReporting(new File(appContext.getFilesDir(), "crash").getPath(),
                System.mapLibraryName(ENGINE_LIBRARY));
    }
}
