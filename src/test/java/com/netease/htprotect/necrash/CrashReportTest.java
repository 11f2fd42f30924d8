/*
 * Tests the crash reporter's write-then-upload cycle. Crash logs are written under files/crash,
 * posted to the URL named by a system property, and deleted only when the post succeeds. A log
 * left from an earlier run is posted when the SDK starts, and an uncaught exception on a thread is
 * written and posted at once; when the server answers 500, the file is kept. The property is set
 * before SdkHost.start and cleared in finally so later tests don't inherit it.
 */
package com.netease.htprotect.necrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.htprotect.LocalServer;
import com.netease.htprotect.SdkHost;
import com.netease.htprotect.necrash.nis.crashreport.CrashReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static void waitUntilGone(File file) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Deletion happens after the post and off the test thread, so the test polls for up to 5
        // s.
        while (file.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private static File[] crashFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; an empty array lets
        // callers loop without a check.
        return files == null ? new File[0] : files;
    }

    private static void crashAThread(String message) throws InterruptedException {
        // The exception escapes run, so it reaches the uncaught-exception handler on that thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // join returns only after that thread's uncaught-exception handling has finished.
        thread.join();
    }

    @Test
    public void crashesAreWrittenPostedAndDeletedOnlyOnSuccess() throws Exception {
        Application app = SdkHost.app();
        try (LocalServer server = new LocalServer()) {
            System.setProperty(CrashReporter.UPLOAD_URL_PROPERTY, server.url("/crash"));
            File dir = new File(app.getFilesDir(), "crash");
            dir.mkdirs();
            File earlier = new File(dir, "crash_earlier.log");
            Files.write(earlier.toPath(), "left from the run before".getBytes(StandardCharsets.UTF_8));

            SdkHost.start();

            String posted = server.requests.poll(5, TimeUnit.SECONDS);
            assertNotNull(posted);
            assertTrue(posted, posted.startsWith("POST /crash "));
            // The post carries the log text and the app's package as form fields.
            assertTrue(posted, posted.contains("crash=left from the run before"));
            assertTrue(posted, posted.contains("package=" + app.getPackageName()));
            waitUntilGone(earlier);
            assertFalse(earlier.exists());

            crashAThread("first crash");
            posted = server.requests.poll(5, TimeUnit.SECONDS);
            assertNotNull(posted);
            assertTrue(posted, posted.contains("java.lang.IllegalStateException: first crash"));
            for (File file : crashFiles(dir)) {
                waitUntilGone(file);
            }
            assertEquals(0, crashFiles(dir).length);

            server.status = 500;
            crashAThread("second crash");
            assertNotNull(server.requests.poll(5, TimeUnit.SECONDS));
            // On failure there is nothing to wait for, so a fixed pause gives any deletion time to
            // happen before the directory is read.
            Thread.sleep(200);
            File[] kept = crashFiles(dir);
            // Exactly one file remains, the second crash's log, kept because its post got a 500.
            assertEquals(1, kept.length);
            assertTrue(new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8).contains("second crash"));
        } finally {
            System.clearProperty(CrashReporter.UPLOAD_URL_PROPERTY);
        }
    }
}
