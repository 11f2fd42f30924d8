/*
 * Tests the check service binder. mcStub runs the engine check and exposes the result,
 * CheckServiceProxy forwards both calls over the binder and must return the same result, and a
 * transaction carrying a foreign interface token is refused. The second test starts the SDK and
 * waits for the CheckServiceConnection to be unbound and mcService to be stopped. It then checks
 * that efb ends with the result a fresh stub computes.
 */
package com.netease.htprotect.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.netease.htprotect.SdkHost;
import com.netease.mobsec.xt.NativeChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {

    @Test
    public void theStubChecksInTheEngineDirectlyAndThroughTheProxy() throws Exception {
        mcStub stub = new mcStub(SdkHost.app());
        stub.check();
        int result = stub.checkResult();
        assertTrue(result == 0 || result == 1);

        CheckService proxy = new CheckServiceProxy(stub);
        proxy.check();
        // The proxy sends each call through the stub as a binder transaction, so equal results
        // show the value survives the parcel round trip.
        assertEquals(result, proxy.checkResult());

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("some.other.Interface");
        try {
            // The refusal travels back in the reply, as from another process.
            stub.transact(1, data, reply, 0);
            // readException rethrows the SecurityException the stub wrote into the reply.
            reply.readException();
            fail("a transaction with another interface token was answered");
        } catch (SecurityException expected) {
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private static boolean unbound(Application app) {
        for (Object connection : shadowOf(app).getUnboundServiceConnections()) {
            // The shadow records every connection the app unbinds, so only this type counts.
            if (connection instanceof CheckServiceConnection) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startBindsTheServiceAndHandsItsResultToTheEngine() throws Exception {
        Application app = SdkHost.start();
        // This runs the main looper so that the bind started by start completes and its connection
        // callback fires.
        SdkHost.idleMain();

        int result = mcStub.asInterface(new mcStub(app)).checkResult();
        long deadline = System.currentTimeMillis() + 5000;
        while (!unbound(app) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(unbound(app));
        // The efb string is passed as the message, so a failure shows which result it ended with.
        assertTrue(NativeChecks.efb(), NativeChecks.efb().endsWith("result=" + result));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(mcService.class.getName(), stopped.getComponent().getClassName());
    }
}
