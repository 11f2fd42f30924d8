/*
 * Checks the SDK's direct calls after a normal start. It covers the info token's content, the role
 * setters showing up in the next token, the data sign against a hash computed here, and local
 * encoding of text and bytes.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private Application app;

    /**
     * Every test starts from SdkHost.start, so init has already run with the test key.
     */
    @Before
    public void start() {
        app = SdkHost.start();
    }

    @Test
    public void infoTokenDecodesToWhatTheSdkKnows() throws Exception {
        String token = HTProtect.getInfo(app);
        // getInfo returns "" when building or encoding the JSON fails, so a non-empty token shows
        // both worked.
        assertFalse(token.isEmpty());
        JSONObject info = new JSONObject(HTProtect.DecodeLocal(app, token));
        assertEquals(SdkHost.APP_KEY, info.getString("appKey"));
        assertEquals(app.getPackageName(), info.getString("package"));
        // No advertising id or vendor id service is installed here.
        assertEquals("", info.getString("uuid"));
        assertEquals("", info.getString("serial"));
        // The Robolectric host gives 0 here, and no root flag file exists, so root reads false.
        assertEquals(0, info.getInt("missingDisplay"));
        assertFalse(info.getBoolean("root"));
        assertTrue(info.has("roleId") && info.has("roleInfo"));
        // The time is taken at the call; the 60 s margin only allows for a slow run.
        assertTrue(Math.abs(System.currentTimeMillis() - info.getLong("time")) < 60000);
    }

    @Test
    public void eachRoleCallShowsInTheNextTokenTheLaterWinning() throws Exception {
        // A token is read after each setter, so the test sees the state after that one call.
        HTProtect.setRoleId(app, "r1");
        assertEquals("r1", SdkHost.token().getString("roleId"));

        HTProtect.setRole(app, "r2", "knight", "7");
        JSONObject role = SdkHost.token();
        assertEquals("r2", role.getString("roleId"));
        assertEquals("knight", role.getString("roleName"));
        assertEquals("7", role.getString("roleLevel"));

        // This call also sets the server id and the JSON role text; the token carries the role
        // text as a string, not as a nested object.
        HTProtect.setRoleInfo(app, "r3", "mage", "9", "s1", "{\"guild\":\"north\"}");
        JSONObject roleInfo = SdkHost.token();
        assertEquals("r3", roleInfo.getString("roleId"));
        assertEquals("mage", roleInfo.getString("roleName"));
        assertEquals("9", roleInfo.getString("roleLevel"));
        assertEquals("s1", roleInfo.getString("serverId"));
        assertEquals("{\"guild\":\"north\"}", roleInfo.getString("roleInfo"));
    }

    @Test
    public void dataSignIsTheKeyedHashOfThePrefix() throws Exception {
        String sign = HTProtect.getDataSign(app, "hello world", 5);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SdkHost.APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal("hello".getBytes(StandardCharsets.UTF_8))) {
            // %02x gives the same lowercase two-digit hex as the SDK, so the strings can be
            // compared directly.
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), sign);
        // Only the first 5 characters count: "hello there" signs the same as "hello world", while
        // "howdy world" does not.
        assertEquals(sign, HTProtect.getDataSign(app, "hello there", 5));
        assertNotEquals(sign, HTProtect.getDataSign(app, "howdy world", 5));

        // Length 0 is below 1 and length 6 is past the 5 characters of "hello", so both give ""
        // without signing.
        assertEquals("", HTProtect.getDataSign(app, "hello", 0));
        assertEquals("", HTProtect.getDataSign(app, "hello", 6));
    }

    @Test
    public void localEncodingRoundTripsTextAndBytes() {
        // Chinese, accented Latin and a symbol exercise multi-byte UTF-8.
        String text = "角色 données ✓";
        String encoded = HTProtect.EncodeLocal(app, text);
        assertNotEquals(text, encoded);
        assertEquals(text, HTProtect.DecodeLocal(app, encoded));

        // 0, 0x7f, 0x80 and 0xff check that no byte is lost or changed by a text conversion.
        byte[] bytes = {0, 1, (byte) 0xff, 0x7f, 42, (byte) 0x80};
        assertArrayEquals(bytes, HTProtect.DecodeLocalByte(app, HTProtect.EncodeLocalByte(app, bytes)));

        // Input that does not decode gives "" instead of an exception.
        assertEquals("", HTProtect.DecodeLocal(app, "not an encoding"));
    }
}
