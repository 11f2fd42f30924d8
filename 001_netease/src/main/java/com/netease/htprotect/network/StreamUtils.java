/*
 * Drains an InputStream fully into memory. readBytes copies the stream through readToBuffer in 1
 * KB chunks and always closes it afterwards. When a read fails it returns null rather than partial
 * data.
 */
package com.netease.htprotect.network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StreamUtils {

    /**
     * A 1 KB buffer.
     */
    private static final int BUFFER = 1024;

    private static String readString(
            final InputStream is, final String charsetName) {
        if (is == null || isBlank(charsetName)) {
            return null;
        }

        try {
            final byte[] bytes = readBytes(is);
            return bytes == null ? null : new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 从InputStream读取byte[]
     */
    public static byte[] readBytes(final InputStream is) {
        // A null stream gives null. HttpClient returns this value to its callers unchanged.
        if (is == null) {
            return null;
        }

        final ByteArrayOutputStream buffer = readToBuffer(is);
        return buffer == null ? null : buffer.toByteArray();
    }

    /**
     * The finally block closes the stream on both success and failure, so callers must not reuse
     * it afterwards.
     */
    private static ByteArrayOutputStream readToBuffer(
            final InputStream is) {
        if (is == null) {
            return null;
        }

        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();

            final byte[] data = new byte[BUFFER];
            // read returns -1 at end of stream, and each pass appends only count bytes. A short
            // read of 300 bytes into the 1024-byte array appends exactly 300.
            for (int count; (count = is.read(data, 0, BUFFER)) != -1;) {
                buffer.write(data, 0, count);
            }
        } catch (IOException e) {
            // Discards whatever was already buffered, so a failure midway yields null, not a
            // truncated array.
            return null;
        } finally {
            closeQuietly(is);
        }

        return buffer;
    }

    /**
     * Checks if a String is whitespace, empty ("") or null.
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    private static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Close errors are swallowed, so one failing closeable neither stops the rest nor replaces the
     * caller's result.
     */
    private static void closeQuietly(final Closeable... closeables) {
        for (int i = 0, l = (closeables.length - 1); (i <= l); i++) {
            final Closeable closeable = closeables[i];
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
