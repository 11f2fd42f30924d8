/*
 * Checks the push side of the channel. Every receiver registered with registInfoReceiver gets
 * every message, the heartbeat first and then the reports, and each receiver gets the same
 * strings. A receiver that throws neither stops the others nor ends the delivery of later reports.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.htprotect.poly.PolyReporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void everyReceiverGetsHeartbeatsAndReportsAndAThrowingOneStopsNothing() throws Exception {
        SdkHost.start();
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        // Both receivers are registered right after start, so each of them sees the first
        // heartbeat.
        HTProtect.registInfoReceiver((type, data) -> first.add(type + "&" + data));
        HTProtect.registInfoReceiver((type, data) -> second.add(type + "&" + data));

        String heartbeat = first.poll(5, TimeUnit.SECONDS);
        assertNotNull(heartbeat);
        assertTrue(heartbeat.startsWith(NetHeartBeat.INFO_TYPE_HEARTBEAT + "&"));
        // The second receiver gets exactly the same type and data as the first.
        assertEquals(heartbeat, second.poll(5, TimeUnit.SECONDS));
        assertEquals(SdkHost.APP_KEY, SdkHost.decode(heartbeat.substring(2)).getString("appKey"));

        // A report made after registration reaches the receivers without any command-5 call from
        // the test.
        PolyReporter.wli("com.other.app");
        String report = first.poll(5, TimeUnit.SECONDS);
        assertEquals(report, second.poll(5, TimeUnit.SECONDS));
        assertReport(report, "com.other.app");

        // This receiver throws on every message; the checks below show the first receiver still
        // gets each later report, so delivery goes on past the exception.
        HTProtect.registInfoReceiver((type, data) -> {
            throw new IllegalStateException("receiver fails");
        });
        PolyReporter.wli("com.after.failure");
        assertReport(first.poll(5, TimeUnit.SECONDS), "com.after.failure");
        PolyReporter.wli("com.still.polling");
        assertReport(first.poll(5, TimeUnit.SECONDS), "com.still.polling");
    }

    /**
     * Checks for the encrypted-report type, and that the data decodes to a wli report naming pkg.
     */
    private static void assertReport(String message, String pkg) throws Exception {
        assertNotNull(message);
        assertTrue(message, message.startsWith(NetHeartBeat.INFO_TYPE_ENC_HEARTBEAT + "&"));
        JSONObject report = SdkHost.decode(message.substring(2));
        assertEquals("wli", report.getString("type"));
        assertEquals(pkg, report.getString("data"));
    }
}
