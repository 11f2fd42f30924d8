/*
 * Decodes the first four bytes as a little-endian int, so {0x01, 0x00, 0x00, 0x00} gives 1. Arrays
 * shorter than four bytes throw, and any bytes after the fourth are ignored.
 */
package com.netease.htprotect.device;

/**
 * 以 little-endian 將 4 bytes 解碼為 int；若輸入為 null 則返回哨兵 -99。
 */
public final class ByteUtils {

    public static int toIntLittleEndian(byte[] bytes) {
        final int ARR_SENTINEL = -99;
        if (bytes == null) {
            return ARR_SENTINEL;
        }
        return ((bytes[3] & 0xFF) << 24) |
                ((bytes[2] & 0xFF) << 16) |
                ((bytes[1] & 0xFF) << 8)  |
                ((bytes[0] & 0xFF));
    }
}
