/*
 * Checks that PolyReporter's queue keeps at most 64 reports, dropping the oldest when full, and
 * returns each one in order as JSON holding the package name under "data".
 */
package com.netease.htprotect.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolyReporterTest {

    @Test
    public void aFullQueueDropsTheOldestReport() throws Exception {
        // Sixty-five reports, com.app0 to com.app64, overflow the queue by exactly one.
        for (int i = 0; i <= 64; i++) {
            PolyReporter.wli("com.app" + i);
        }
        assertEquals("com.app1", new JSONObject(PolyReporter.next()).getString("data"));
        for (int i = 2; i <= 64; i++) {
            assertEquals("com.app" + i, new JSONObject(PolyReporter.next()).getString("data"));
        }
        assertNull(PolyReporter.next());
    }
}
