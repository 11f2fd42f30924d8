/*
 * Tests how device identifiers reach the SDK token. Fake advertising-id and vendor id services are
 * bound through the shadow application, the SDK is started, and the test polls DeviceIdentifier
 * until the ids are non-empty before it reads the token. install and tokenOnceFetched are shared
 * with the other device tests in this package. The file also checks that the OAID helper returns
 * null rather than blocking when a bind is accepted but never connected. It reaches IdValidator's
 * private byte-search helpers by reflection to pin down their end bounds.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.htprotect.SdkHost;
import com.netease.htprotect.deviceid.MsaOaidHelper;
import com.netease.htprotect.deviceid.SamsungDeviceIdService;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    /**
     * These are the fixed values the fake services answer with, compared against the token's uuid
     * and serial.
     */
    static final String ADVERTISING_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    static final String VENDOR_ID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";

    /**
     * Registers a package with the shadow package manager so the SDK's installed-package checks
     * see it; flags lets a caller mark it as a system app.
     */
    static void install(Application app, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Google Play services' advertising id service, as its binder answers. */
    private static IBinder advertisingIdService() {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Rejects a parcel whose interface token differs, so the client must write this
                // descriptor before its call.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                // Transaction 1 answers the id string; any other code gets an int 0 after the
                // no-exception header.
                if (code == 1) {
                    reply.writeString(ADVERTISING_ID);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
    }

    /** Starts the SDK and gives the token once the ids are fetched, or after 5 s. */
    static JSONObject tokenOnceFetched(boolean withAdvertisingId) throws Exception {
        SdkHost.start();
        long deadline = System.currentTimeMillis() + 5000;
        // && binds tighter than ||, so the loop waits while (the uuid is wanted and empty) or the
        // serial is empty; with withAdvertisingId false only the serial is awaited.
        while ((withAdvertisingId && DeviceIdentifier.getValidUuid().isEmpty() || DeviceIdentifier.getValidSerial().isEmpty())
                && System.currentTimeMillis() < deadline) {
            // Robolectric delivers service connections on the main looper, so it is run each round
            // or no bind would complete.
            SdkHost.idleMain();
            Thread.sleep(20);
        }
        // Returns whatever the token holds at the deadline, so a missing id shows up as an empty
        // string rather than as a timeout.
        return SdkHost.token();
    }

    @Test
    public void advertisingIdAndTheVendorIdReachTheToken() throws Exception {
        Application app = SdkHost.app();
        ShadowBuild.setManufacturer("SAMSUNG");
        // The store package is installed with FLAG_SYSTEM, while the vendor service package gets
        // no flags.
        install(app, "com.android.vending", ApplicationInfo.FLAG_SYSTEM);
        install(app, "com.samsung.android.deviceidservice", 0);
        // Binding this intent now yields the fake advertising-id binder under the given component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), advertisingIdService());
        Intent samsung = new Intent().setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        // asBinder returns the stub itself, so the SDK's calls reach this getDeviceId in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(samsung, samsung.getComponent(),
                new SamsungDeviceIdService.SamsungDeviceIdStub() {
                    @Override
                    public String getDeviceId() {
                        return VENDOR_ID;
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });

        JSONObject token = tokenOnceFetched(true);

        assertEquals(ADVERTISING_ID, token.getString("uuid"));
        assertEquals(VENDOR_ID, token.getString("serial"));
    }

    @Test
    public void aVendorServiceThatNeverConnectsGivesNoIdInsteadOfHanging() throws Exception {
        Application app = SdkHost.app();
        // Installing only this package leads the helper to bind; running it on another thread with
        // a 5 s get turns a hang into a test failure.
        install(app, "com.android.creator", 0);
        // The bind is accepted, but the host never connects the service.
        assertNull(CompletableFuture.supplyAsync(() -> MsaOaidHelper.getOaid(app)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aMarkerThatEndsTheSearchedBytesIsFound() throws Exception {
        // The marker {3, 4} sits at index 2, the array's last two bytes, so a search that stops
        // one position early would miss it.
        byte[] src = {1, 2, 3, 4};
        byte[] marker = {3, 4};
        Method from = IdValidator.class.getDeclaredMethod("indexOfBytesFrom", byte[].class, byte[].class, int.class);
        Method inRange = IdValidator.class.getDeclaredMethod("indexOfBytesInRange", byte[].class, byte[].class, int.class, int.class);
        from.setAccessible(true);
        inRange.setAccessible(true);
        assertEquals(2, from.invoke(null, src, marker, 0));
        assertEquals(2, inRange.invoke(null, src, marker, 0, 4));
        // With the end at 3 the match at index 2 would need index 3, so -1 shows that the range
        // end is exclusive.
        assertEquals(-1, inRange.invoke(null, src, marker, 0, 3));
    }
}
