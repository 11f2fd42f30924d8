package com.netease.htprotect.buffer.header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HeaderWriter {

    private static final int EOCD_DISK_ENTRY_COUNT_OFFSET = 8;

    private static final int EOCD_ENTRY_COUNT_OFFSET = 10;

    private static final int EOCD_CD_SIZE_OFFSET = 12;

    private static final int EOCD_CD_OFFSET_OFFSET = 16;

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
        ZipArchiveUtils.putUint16At(buffer, EOCD_DISK_ENTRY_COUNT_OFFSET, diskEntryCount);
        // Total number of central directory records
        ZipArchiveUtils.putUint16At(buffer, EOCD_ENTRY_COUNT_OFFSET, diskEntryCount);
        // Size of central directory (bytes)
        ZipArchiveUtils.putUint32At(buffer, EOCD_CD_SIZE_OFFSET, directorySize);
        // Offset of start of central directory relative to start of archive
        ZipArchiveUtils.putUint32At(buffer, EOCD_CD_OFFSET_OFFSET, directoryOffset);

        return buffer;
    }
}
