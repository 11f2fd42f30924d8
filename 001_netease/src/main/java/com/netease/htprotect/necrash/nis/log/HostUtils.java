package com.netease.htprotect.necrash.nis.log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HostUtils {

    @SuppressWarnings("ConstantConditions")
    public static int ipToInt(String hostname) {
        try {
            InetAddress ip = InetAddress.getByName(hostname);

            int value;
            byte[] addressByte = ip.getAddress();
            // only an IPv4 address packs into an int
            if (addressByte.length != 4) {
                return -1;
            }
            // pack the first four address bytes into an int, the first byte in the lowest bits
            value = (addressByte[0] & 0xFF);
            value |= ((addressByte[1] << 8) & 0xFF00);
            value |= ((addressByte[2] << 16) & 0xFF0000);
            value |= ((addressByte[3] << 24) & 0xFF000000);

            return value;
        } catch (UnknownHostException e) {
            return -1;
        }
    }

    /**
     * Cuts at the first ':', '/' and '?' in that order. Input without a scheme is trimmed the same
     * way.
     */
    private static String extractHost(final String url) {
        String withoutScheme = url;
        int index;

        // remove the scheme.
        index = withoutScheme.indexOf("://");
        // Only a scheme of at least one character before "://" is stripped.
        if (index > 0) {
            withoutScheme = withoutScheme.substring(index + "://".length()); // www.example.com:80/path/to/resource
        }

        // remove the port if any.
        index = withoutScheme.indexOf(':');
        if (index >= 0) {
            withoutScheme = withoutScheme.substring(0, index); // www.example.com:80 => www.example.com
        }

        // remove the URL rest path if any.
        index = withoutScheme.indexOf('/');
        if (index >= 0) {
            withoutScheme = withoutScheme.substring(0, index); // www.example.com/path/to/resource => www.example.com
        }

        // remove the URL query string if any.
        index = withoutScheme.indexOf('?');
        if (index >= 0) {
            withoutScheme = withoutScheme.substring(0, index);
        }

        return withoutScheme;
    }
}
