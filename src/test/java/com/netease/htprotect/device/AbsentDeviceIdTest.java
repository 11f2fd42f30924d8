/*
 * Checks that when the vendor id service and the advertising id service are both absent, the token
 * still arrives with empty uuid and serial and carries the host's app key.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;

import com.netease.htprotect.SdkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AbsentDeviceIdTest {

    @Test
    public void absentServicesGiveEmptyIdsAndTheTokenStillComes() throws Exception {
        ShadowBuild.setManufacturer("SAMSUNG");

        // The ids never fill in here, so the helper waits out its full 5 s and then returns the
        // token anyway.
        JSONObject token = DeviceIdTest.tokenOnceFetched(true);

        assertEquals("", token.getString("uuid"));
        assertEquals("", token.getString("serial"));
        assertEquals(SdkHost.APP_KEY, token.getString("appKey"));
    }
}
