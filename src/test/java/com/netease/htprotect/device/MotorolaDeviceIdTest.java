/*
 * Checks that for this manufacturer the token's serial comes from the vendor device id service
 * bound at the installed package, faked here to answer VENDOR_ID. It reuses DeviceIdTest's install
 * and tokenOnceFetched helpers and passes false, so only the serial is awaited.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.netease.htprotect.SdkHost;
import com.netease.htprotect.deviceid.IDeviceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MotorolaDeviceIdTest {

    @Test
    public void aMotorolaDeviceTakesItsIdFromTheZuiService() throws Exception {
        Application app = SdkHost.app();
        ShadowBuild.setManufacturer("motorola");
        DeviceIdTest.install(app, "com.zui.deviceidservice", 0);
        Intent zui = new Intent().setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        // The stub returns itself from asBinder, so the bound connection hands the SDK this object
        // and getDeviceId runs in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(zui, zui.getComponent(),
                new IDeviceIdService.DeviceIdStub() {
                    @Override
                    public String getDeviceId() {
                        return DeviceIdTest.VENDOR_ID;
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });

        assertEquals(DeviceIdTest.VENDOR_ID, DeviceIdTest.tokenOnceFetched(false).getString("serial"));
    }
}
