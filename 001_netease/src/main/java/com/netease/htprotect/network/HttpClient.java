/*
 * Sends one blocking HTTP POST or GET, optionally bound to a given Network, and returns the raw
 * response body. Both methods open the connection on that network, or on the default route, with
 * any system proxy bypassed. They give HTTPS connections a socket factory from a fresh TLS
 * context, copy the headers, and apply a 5 s connect timeout plus an optional 5 s read timeout.
 * Neither throws: a non-200 status comes back as the bytes of "code:" plus the status, and any
 * exception as "Exception:" plus its message. Callers must inspect the bytes to tell these from a
 * real body.
 */
package com.netease.htprotect.network;

import android.net.Network;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpClient {
    /**
     * readTimeoutFlag 1 sets a 5 s read timeout; any other value keeps the connection's default.
     * headers must be non-null with String keys and values, or the failure is returned as
     * exception text.
     */
    public static byte[] post(Network network, byte[] body,
            String url, HashMap headers, int readTimeoutFlag)  {
        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url);
            if (network != null) {
                // Network.openConnection sends the socket over that specific network, which is how
                // NetworkFetcher forces cellular traffic.
                urlConnection = (HttpURLConnection)network.openConnection(urlObj,
                        Proxy.NO_PROXY);
            } else {
                // 走默认网络
                urlConnection = (HttpURLConnection) urlObj.openConnection(Proxy.NO_PROXY);
            }
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults, so
                // server certificates are still checked against the system trust store.
                sc.init(null, null, new SecureRandom());
                ((HttpsURLConnection)urlConnection).
                        setSSLSocketFactory(sc.getSocketFactory());
            }
            urlConnection.setRequestMethod("POST");
            for (Iterator it = headers.keySet().iterator(); it.hasNext(); ) {
                String key = (String)it.next();
                urlConnection.setRequestProperty(key, (String)headers.get(key));
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            if (readTimeoutFlag == 1) {
                urlConnection.setReadTimeout(5000);
            }
            urlConnection.setUseCaches(false);
            // Streams exactly body.length bytes without buffering the whole request. A null body
            // throws here and comes back as exception text.
            urlConnection.setFixedLengthStreamingMode(body.length);
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(body);
            outputStream.flush();
            outputStream.close();
            // getResponseCode finishes sending the request and blocks until the status line
            // arrives.
            int retCode = urlConnection.getResponseCode();
            if (retCode != 200) {
                // A 404, for example, returns the bytes of "code:404" and the response body is not
                // read; getBytes uses the platform default charset.
                return ("code:"+retCode).getBytes();
            }
            return StreamUtils.readBytes(urlConnection.getInputStream());
        } catch (Exception e) {
            // If the exception has no message, the result reads "Exception:null".
            return ("Exception:"+ e.getMessage()).getBytes();
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including both error returns, so the connection is always
                // released.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same contract as post, minus the body: identical header and readTimeoutFlag rules, and the
     * same error strings.
     */
    public static byte[] get(Network network, String url, HashMap headers,
            int readTimeoutFlag) {
        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url);
            if (network != null) {
                urlConnection = (HttpURLConnection)network.openConnection(urlObj,
                        Proxy.NO_PROXY);
            } else {
                // 走默认网络
                urlConnection = (HttpURLConnection) urlObj.openConnection(Proxy.NO_PROXY);
            }
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                ((HttpsURLConnection)urlConnection).
                        setSSLSocketFactory(sc.getSocketFactory());
            }
            urlConnection.setRequestMethod("GET");
            for (Iterator it = headers.keySet().iterator(); it.hasNext(); ) {
                String key = (String)it.next();
                urlConnection.setRequestProperty(key, (String)headers.get(key));
            }
            urlConnection.setConnectTimeout(5000);
            if (readTimeoutFlag == 1) {
                urlConnection.setReadTimeout(5000);
            }
            urlConnection.setUseCaches(false);
            // With no output stream requested, this call opens the connection and sends the GET.
            int retCode = urlConnection.getResponseCode();
            if (retCode != 200) {
                return ("code:"+retCode).getBytes();
            }
            return StreamUtils.readBytes(urlConnection.getInputStream());
        } catch (Exception e) {
            return ("Exception:"+ e.getMessage()).getBytes();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
