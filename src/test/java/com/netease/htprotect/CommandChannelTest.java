/*
 * Drives htpIoctl by hand and checks what each command gives. It covers the status before and
 * after init, one heartbeat, queued reports in the order they were made, "0&" once the queue is
 * drained, clearing, and an unknown command.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.htprotect.poly.PolyReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {

    @Test
    public void commandsHandOutHeartbeatThenReportsThenNothing() throws Exception {
        Application app = SdkHost.app();
        assertEquals("false", HTProtect.htpIoctl(app, 4, ""));
        HTProtect.init(app, SdkHost.APP_KEY);
        assertEquals("true", HTProtect.htpIoctl(app, 4, ""));

        // The first command-5 poll after start is always the heartbeat, and its data decodes to
        // the info token.
        String heartbeat = HTProtect.htpIoctl(app, 5, "");
        assertTrue(heartbeat.startsWith("1&"));
        assertEquals(SdkHost.APP_KEY, SdkHost.decode(heartbeat.substring(2)).getString("appKey"));

        PolyReporter.wli("com.first.app");
        PolyReporter.acd("Main|3");
        // Reports come out oldest first, one per poll, and no second heartbeat comes in between
        // within 30 s.
        assertReport(HTProtect.htpIoctl(app, 5, ""), "wli", "com.first.app");
        assertReport(HTProtect.htpIoctl(app, 5, ""), "acd", "Main|3");
        assertEquals("0&", HTProtect.htpIoctl(app, 5, ""));

        PolyReporter.wli("com.dropped.app");
        // Command 6 drops the pending report, so the next poll finds nothing.
        assertEquals("", HTProtect.htpIoctl(app, 6, ""));
        assertEquals("0&", HTProtect.htpIoctl(app, 5, ""));

        // 7 is not a known command, so the answer is "-1".
        assertEquals("-1", HTProtect.htpIoctl(app, 7, ""));
    }

    private static void assertReport(String message, String type, String data) throws Exception {
        assertTrue(message, message.startsWith("2&"));
        JSONObject report = SdkHost.decode(message.substring(2));
        assertEquals(type, report.getString("type"));
        assertEquals(data, report.getString("data"));
    }
}
