package com.netease.htprotect.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.netease.htprotect.buffer.header.ZipArchiveUtils;
import com.netease.htprotect.buffer.source.ZipDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipEocdTest {

    private static ZipDataSource source(byte[] bytes) {
        return new ZipDataSource() {
            @Override
            public long size() {
                return bytes.length;
            }

            @Override
            public ByteBuffer readRange(long offset, int size) {
                return ByteBuffer.wrap(bytes, (int) offset, size).slice();
            }
        };
    }

    private static byte[] zip(String comment, int entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries; i++) {
                zip.putNextEntry(new ZipEntry("entry" + i + ".txt"));
                zip.write(("content " + i).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            if (comment != null) {
                zip.setComment(comment);
            }
        }
        return out.toByteArray();
    }

    private static int centralDirectoryStart(byte[] bytes) {
        for (int i = 0; i + 4 <= bytes.length; i++) {
            if (bytes[i] == 0x50 && bytes[i + 1] == 0x4b && bytes[i + 2] == 0x01 && bytes[i + 3] == 0x02) {
                return i;
            }
        }
        return -1;
    }

    private static void assertRecord(byte[] bytes, int commentLength, int entries) throws Exception {
        Pair record = ZipArchiveUtils.findEocd(source(bytes));
        ByteBuffer eocd = (ByteBuffer) record.first;
        long offset = (Long) record.second;
        int cdStart = centralDirectoryStart(bytes);

        assertEquals(bytes.length - 22 - commentLength, offset);
        assertEquals(entries, ZipArchiveUtils.getEntryCount(eocd));
        assertEquals(cdStart, ZipArchiveUtils.getCdOffset(eocd));
        assertEquals(offset - cdStart, ZipArchiveUtils.getCdSize(eocd));
    }

    @Test
    public void theEndRecordIsFoundWithAndWithoutAComment() throws Exception {
        assertRecord(zip(null, 3), 0, 3);
        String comment = "built for the test PK\u0005\u0006 with a signature inside";
        assertRecord(zip(comment, 2), comment.length(), 2);
    }

    @Test
    public void aShortFileOrOneWithoutTheRecordGivesNull() throws Exception {
        assertNull(ZipArchiveUtils.findEocd(source(new byte[21])));
        byte[] noRecord = new byte[300];
        for (int i = 0; i < noRecord.length; i++) {
            noRecord[i] = (byte) (i * 7);
        }
        assertNull(ZipArchiveUtils.findEocd(source(noRecord)));
    }
}
