/*
 * Tests the SDK's HTTP helpers against a LocalServer that logs each request as method, path and
 * body and answers with a settable status. Success returns the body, a 404 comes back as the text
 * code:404, and a refused connection returns text that starts with Exception:, so these helpers
 * hand back bytes instead of throwing. fetchOverCellular is driven by hand: the test waits for the
 * SDK's network callback to appear on the shadow ConnectivityManager, then delivers a network
 * whose connections go out through the JVM.
 */
package com.netease.htprotect.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.netease.htprotect.LocalServer;
import com.netease.htprotect.SdkHost;
import com.netease.htprotect.network.HttpClient;
import com.netease.htprotect.network.NetworkFetcher;
import com.netease.htprotect.network.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void postAndGetAnswerTheBodyOrTheStatusOrTheFailure() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "1");
        try (LocalServer server = new LocalServer()) {
            assertEquals("ok", text(HttpClient.post(null, "a=1".getBytes(), server.url("/p"), headers, 1)));
            // requests is taken from with take, which blocks until the server has logged the
            // request.
            assertEquals("POST /p a=1", server.requests.take());
            assertEquals("ok", text(HttpClient.get(null, server.url("/g?q=2"), headers, 0)));
            // A GET logs an empty body, which leaves the trailing space.
            assertEquals("GET /g?q=2 ", server.requests.take());

            server.status = 404;
            // An empty POST body still gets the status back as text.
            assertEquals("code:404", text(HttpClient.post(null, new byte[0], server.url("/p"), headers, 1)));
            assertEquals("code:404", text(HttpClient.get(null, server.url("/g"), headers, 1)));
        }
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // next connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = text(HttpClient.get(null, "http://127.0.0.1:" + closedPort + "/", headers, 1));
        assertTrue(refused, refused.startsWith("Exception:"));
    }

    @Test
    public void fetchOverCellularAnswersOnceTheNetworkComes() throws Exception {
        Context context = SdkHost.app();
        // A null context gives null at once, without any network request.
        assertNull(NetworkFetcher.fetchOverCellular(null, 1, new byte[0], "http://127.0.0.1/", new HashMap(), 1));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try (LocalServer server = new LocalServer()) {
            // The call runs on another thread because it blocks until a network is delivered.
            CompletableFuture<byte[]> answer = CompletableFuture.supplyAsync(() -> NetworkFetcher.fetchOverCellular(
                    context, 1, "cell=1".getBytes(), server.url("/cell"), new HashMap(), 1));
            long deadline = System.currentTimeMillis() + 5000;
            // The loop waits until the SDK has requested a network, so there is a callback to
            // notify.
            while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The system's part: the cellular network becomes available. Its connections go out
            // through this machine's own network, as Android's network stack is not here.
            Network cellular = new Network(7) {
                @Override
                public URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return url.openConnection(proxy);
                }
            };
            // Every registered callback gets onAvailable, as the system would do for a matching
            // request.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(cellular);
            }

            assertEquals("ok", text(answer.get(10, TimeUnit.SECONDS)));
            assertEquals("POST /cell cell=1", server.requests.take());
            // The cellular request is released once answered.
            assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        }
    }

    @Test
    public void aStreamThatFailsWhileReadingGivesNoBytes() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        // readBytes catches the read failure and returns null instead of throwing.
        assertNull(StreamUtils.readBytes(failing));
    }
}
