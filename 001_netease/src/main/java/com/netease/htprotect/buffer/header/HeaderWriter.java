package com.netease.htprotect.buffer.header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HeaderWriter {

    private static final int OFFSET_8 = 8;

    private static final int OFFSET_10 = 10;

    private static final int OFFSET_12 = 12;

    private static final int OFFSET_16 = 16;

    /**
     * Returns a little-endian copy of the end-of-central-directory record with its counts, size
     * and offset overwritten, so the caller's buffer is left untouched.
     */
    private static ByteBuffer writeHeader(ByteBuffer header, int diskEntryCount, long directorySize, long directoryOffset) {
        ByteBuffer buffer = ByteBuffer.allocate(header.remaining());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // slice() copies from header's position without advancing it.
        buffer.put(header.slice());
        // Rewinds to position zero so callers read the whole record.
        buffer.flip();

        // Number of central directory records on this disk
        ZipArchiveUtils.putUint16At(buffer, OFFSET_8, diskEntryCount);
        // Total number of central directory records
        ZipArchiveUtils.putUint16At(buffer, OFFSET_10, diskEntryCount);
        // Size of central directory (bytes)
        ZipArchiveUtils.putUint32At(buffer, OFFSET_12, directorySize);
        // Offset of start of central directory relative to start of archive
        ZipArchiveUtils.putUint32At(buffer, OFFSET_16, directoryOffset);

        return buffer;
    }
}
