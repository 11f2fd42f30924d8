/*
 * Under Robolectric, tests the root check flow through a bound service, the flag file in the app's
 * files directory and the "root" field of the SDK token. acrossProcesses wraps a binder so calls
 * reach it only through transact, as they would from another process. serviceSaying builds such a
 * service with a fixed answer, and SdkHost.handOver supplies it for RootCheckService before start
 * or init runs.
 */
package com.netease.htprotect.rootcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.htprotect.SdkHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {

    /** The root check service as another process would answer it: only through transactions. */
    private static IBinder acrossProcesses(final IBinder service) {
        // Each onTransact is passed straight to the wrapped binder's transact, so callers reach
        // the stub only through the parcelled code, data and reply.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
    }

    private static IBinder serviceSaying(final boolean rooted) {
        return acrossProcesses(new IRootCheck.RootCheckStub() {
            @Override
            public boolean isRooted() {
                return rooted;
            }

            // Triggering a check does nothing here, so isRooted keeps returning the fixed answer.
            @Override
            public void triggerCheck() {
            }
        });
    }

    private static File flag(Application app) {
        return new File(app.getFilesDir(), RootDetector.FLAG_FILE_NAME);
    }

    @Test
    public void startClearsAnOldFlagAndANotRootedAnswerLeavesNone() throws Exception {
        Application app = SdkHost.app();
        // A flag from an earlier run is written first, so the test can see start delete it.
        RootDetector.setFlag(app);
        assertTrue(flag(app).exists());
        SdkHost.handOver(RootCheckService.class, serviceSaying(false));

        SdkHost.start();
        // Runs queued main-looper work so the service's answer is handled before the assertions.
        SdkHost.idleMain();

        assertFalse(flag(app).exists());
        assertFalse(SdkHost.token().getBoolean("root"));
    }

    @Test
    public void aRootedAnswerLeavesTheFlagAndTheTokenShowsIt() throws Exception {
        Application app = SdkHost.app();
        SdkHost.handOver(RootCheckService.class, serviceSaying(true));

        RootCheckManager.getInstance().init(app);
        SdkHost.idleMain();

        assertTrue(flag(app).exists());
        assertTrue(SdkHost.token().getBoolean("root"));
        // A second root answer keeps the one flag.
        assertFalse(RootDetector.setFlag(app));
    }

    @Test
    public void theServiceAnswersTheDetectorThroughTheProxy() throws Exception {
        Application app = SdkHost.app();
        IBinder binder = Robolectric.setupService(RootCheckService.class).onBind(new Intent(app, RootCheckService.class));
        IRootCheck check = IRootCheck.RootCheckStub.asInterface(acrossProcesses(binder));

        // The proxy's answer must match a direct call to the detector, both before and after a
        // triggered check.
        assertEquals(RootDetector.isRootedDevice(), check.isRooted());
        check.triggerCheck();
        assertEquals(RootDetector.isRootedDevice(), check.isRooted());
    }
}
