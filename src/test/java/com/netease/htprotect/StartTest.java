/*
 * Checks when init takes effect. In a process named after the package plus ":remote" it does
 * nothing. In the process named after the package it starts the SDK and loads the native library.
 * A second init there keeps the first key.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.netease.mobsec.xt.NativeChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnceAndOnlyInTheProcessNamedAfterThePackage() throws Exception {
        Application app = SdkHost.app();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A copy of the real process list, to put back after the remote-process run.
        List<ActivityManager.RunningAppProcessInfo> mainProcess = new ArrayList<>(am.getRunningAppProcesses());
        // The process with this pid now reads as the remote process, so init sees itself running
        // outside the main one.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null)));

        HTProtect.init(app, "remote-key");
        assertEquals("false", HTProtect.htpIoctl(app, 4, ""));

        shadowOf(am).setProcesses(mainProcess);
        HTProtect.init(app, SdkHost.APP_KEY);
        assertEquals("true", HTProtect.htpIoctl(app, 4, ""));
        // The engine library is loaded: its native methods answer.
        assertTrue(NativeChecks.efb().startsWith("ess="));

        // The second key is ignored, and the token still carries the key from the first init that
        // took effect.
        HTProtect.init(app, "second-key");
        assertEquals(SdkHost.APP_KEY, SdkHost.token().getString("appKey"));
    }
}
