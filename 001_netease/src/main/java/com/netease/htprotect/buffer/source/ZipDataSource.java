/*
 * Hides where the archive bytes come from, so a search for the end record can read any range
 * without loading the whole archive.
 */
package com.netease.htprotect.buffer.source;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random-access bytes of a ZIP archive, handed in by the caller of ZipArchiveUtils.findEocd.
 */
public interface ZipDataSource {

    long size() throws IOException;

    /**
     * Returns size bytes starting at offset, positioned at 0.
     */
    ByteBuffer readRange(long offset, int size) throws IOException;
}
