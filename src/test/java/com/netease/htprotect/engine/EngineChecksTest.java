/*
 * Exercises the NativeChecks entry points after HTProtect.init: esp starts false and efb reports
 * no ess state, then a single ess call flips both. A second test runs EnvChecker against
 * Robolectric's Build values.
 */
package com.netease.htprotect.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.text.TextUtils;

import com.netease.htprotect.HTProtect;
import com.netease.htprotect.SdkHost;
import com.netease.mobsec.xt.EnvChecker;
import com.netease.mobsec.xt.NativeChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineChecksTest {

    @Test
    public void engineChecksAnswerThroughTheStandIn() {
        HTProtect.init(SdkHost.app(), SdkHost.APP_KEY);
        assertFalse(NativeChecks.esp());
        assertTrue(NativeChecks.efb().startsWith("ess=none;"));

        // After ess(true, 3), efb carries the arguments as 1,3, with true written as 1.
        NativeChecks.ess(true, 3);

        assertTrue(NativeChecks.esp());
        // The efb string is passed as the assertion message, so a failure shows what it actually
        // held.
        assertTrue(NativeChecks.efb(), NativeChecks.efb().startsWith("ess=1,3;"));
    }

    @Test
    public void envCheckerRunsAsWritten() {
        // Its strings stay hidden: the ABI test matches any ABI named, the files read are none.
        assertEquals(!TextUtils.isEmpty(Build.CPU_ABI) || !TextUtils.isEmpty(Build.CPU_ABI2),
                EnvChecker.checkCpuAbi());
        assertFalse(EnvChecker.checkProcFile());
    }
}
