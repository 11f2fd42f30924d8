/*
 * Format checks that match the getters in DeviceIdentifier: a 36-character 8-4-4-4-12 hex UUID,
 * and a serial of at least 16 characters that does not start with eight zeros. Two linear searches
 * return the first index of a byte marker.
 */
package com.netease.htprotect.device;

import android.text.TextUtils;

/**
 * ID 格式驗證與位元組查找工具。
 */
public final class IdValidator {

    private static boolean isValidUuid(String id) {
        if (TextUtils.isEmpty(id)) return false;
        if (id.length() != 36) return false;
        return id.matches("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
    }

    private static boolean isValidSerial(String sid) {
        if (TextUtils.isEmpty(sid)) return false;
        if (sid.length() < 16) return false;
        return !sid.startsWith("00000000");
    }

    private static int indexOfBytesFrom(byte[] src, byte[] marker, int fromIndex) {
        if (src == null || marker == null || src.length == 0 || marker.length == 0) return -1;

        int srcLen = src.length;

        for(int i = fromIndex; i < srcLen; ++i) {
            // The bound check keeps the inner loop inside src. With src {1,2,3,2,3}, marker {2,3}
            // and fromIndex 2, index 2 holds 3 and is skipped, and index 3 matches, so 3 is
            // returned. A negative fromIndex throws.
            if (src[i] == marker[0] && i + marker.length <= srcLen) {
                int j = 1;

                while(j < marker.length && src[i + j] == marker[j]) {
                    ++j;
                }

                if (j == marker.length) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static int indexOfBytesInRange(byte[] src, byte[] marker, int startIndex, int endIndex) {
        if (src != null && marker != null && src.length != 0 && marker.length != 0) {
            // endIndex is exclusive and clamped to src.length, and a match must end by it: src
            // {1,2,3,4} with marker {3,4} gives -1 for range 0..3 but 2 for 0..4.
            if (endIndex > src.length) {
                endIndex = src.length;
            }

            for(int i = startIndex; i < endIndex; ++i) {
                if (src[i] == marker[0] && i + marker.length <= endIndex) {
                    int j = 1;

                    while(j < marker.length && src[i + j] == marker[j]) {
                        ++j;
                    }

                    if (j == marker.length) {
                        return i;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
