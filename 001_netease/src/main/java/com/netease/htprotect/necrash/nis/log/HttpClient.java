/*
 * Blocking HTTP helper for crash uploads. get builds a query string with encode and calls request.
 * request sets timeouts and headers, sends an optional form body, and reports the status or the
 * body through ResponseCallback. Each request opens and disconnects its own connection, so calls
 * share no state. On the main thread Android refuses network I/O, which here ends in onFailure(-1,
 * message).
 */
package com.netease.htprotect.necrash.nis.log;

import android.os.Handler;
import android.os.Looper;

import com.netease.htprotect.network.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Form requests for the crash reporter. The answer goes to the callback on the calling thread:
 * status 200 gives onSuccess(body), any other status onFailure(status, message), and a request
 * that fails onFailure(-1, message).
 */
public final class HttpClient {

    /**
     * Receives the answer to a request on the thread that made it.
     */
    public interface ResponseCallback {
        void onSuccess(String result);

        void onFailure(int errorCode, String errorMsg);
    }

    public interface CallbackListener {
        void onMessage(String text);

        void onMessageCode(int code, String text);
    }

    /** Holders of a listener that MainThreadCallbackA to D call back on the main thread. */
    static class CallbackHolder1 {
        CallbackListener callback;
    }

    static class CallbackHolder2 extends CallbackHolder1 {
    }

    static class CallbackHolder4 extends CallbackHolder1 {
    }

    static class CallbackHolder5 extends CallbackHolder1 {
    }

    /**
     * Bound to the main looper when the class loads, so anything posted to it from any thread runs
     * on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Encodes params as an application/x-www-form-urlencoded string, e.g. "a=1&b=x+y".
     */
    public static String encode(Map params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), charset)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
        }
        return sb.toString();
    }

    public static void get(String url, Map params, ResponseCallback callback) {
        try {
            String query = encode(params, "utf-8");
            // The query is appended after ? or &, for example /p?x=1 with params a=1 becomes
            // /p?x=1&a=1. Empty params leave url unchanged. The request is a GET with Connection:
            // close.
            request(query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query,
                    false, false, null, null, null, callback);
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(-1, e.getMessage());
        }
    }

    /**
     * Sends body (a form) with POST when post is set, else a GET. keepAlive false asks the server
     * to close the connection; headers may be null; charset (null for utf-8) reads the answer.
     */
    public static void request(String url, boolean post, boolean keepAlive, String body, Map headers,
            String charset, ResponseCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Five-second connect and read timeouts; a timeout throws and ends in onFailure(-1,
            // message).
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            if (!keepAlive) {
                connection.setRequestProperty("Connection", "close");
            }
            if (headers != null) {
                for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();
                    connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            if (post) {
                // A null body is sent as an empty form.
                byte[] data = (body == null ? "" : body).getBytes("utf-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                // A fixed length sends the body unchunked with an exact Content-Length, which must
                // equal data.length.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. A 201, a 204 or an unfollowed redirect all go to
            // onFailure with their status.
            if (code != 200) {
                callback.onFailure(code, connection.getResponseMessage());
                return;
            }
            byte[] answer = StreamUtils.readBytes(connection.getInputStream());
            if (answer == null) {
                // An unreadable body is turned into an exception, so it reaches the same -1
                // failure path.
                throw new IOException("the answer could not be read");
            }
            callback.onSuccess(new String(answer, charset == null ? "utf-8" : charset));
        } catch (Exception e) {
            callback.onFailure(-1, e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on every path, so each request releases its connection.
                connection.disconnect();
            }
        }
    }
}
