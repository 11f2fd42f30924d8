/*
 * Finds the ZIP end-of-central-directory record at the end of an archive and reads or writes its
 * little-endian fields. It also holds shared unsigned 16- and 32-bit buffer helpers and a
 * raw-deflate compressor that computes CRC-32. findEocd first tries a record with no comment, then
 * widens the scanned tail to the largest comment the 16-bit length field allows. The record slice
 * it returns is what the central-directory getters expect. Every field accessor rejects a buffer
 * not set to little-endian order, so callers must set the order before reading.
 */
package com.netease.htprotect.buffer.header;

import android.util.Pair;

import com.netease.htprotect.buffer.source.ZipDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public abstract class ZipArchiveUtils {

  public static final short METHOD_STORED = 0;
  public static final short METHOD_DEFLATED = 8;
  public static final short VERSION_EXTRACT = 8;
  /**
   * Bit 11 of the general-purpose flag (0x0800) marks entry names and comments as UTF-8.
   */
  public static final short GENERAL_PURPOSE_UTF8 = 1 << 11;

  /**
   * The fixed part of the record; with an empty comment the record is exactly the last 22 bytes of
   * the file.
   */
  private static final int EOCD_MIN_SIZE = 22;
  private static final int EOCD_SIGNATURE = 0x06054b50;
  /**
   * Field offsets count from the record start: total entry count at 10, central directory size at
   * 12, its start offset at 16, comment length at 20.
   */
  private static final int EOCD_ENTRY_COUNT_OFFSET = 10;
  private static final int EOCD_CD_SIZE_OFFSET = 12;
  private static final int EOCD_CD_OFFSET_OFFSET = 16;
  private static final int EOCD_COMMENT_LEN_OFFSET = 20;
  private static final int MAX_UNSIGNED_16 = 0xFFFF;

  private ZipArchiveUtils() {}

  private static void setCdOffset(ByteBuffer eocd, long cdOffset) {
    checkLittleEndian(eocd);
    putUint32At(eocd, eocd.position() + EOCD_CD_OFFSET_OFFSET, cdOffset);
  }

  /**
   * Field offsets are added to position(), so these accessors work on the slice from findEocd
   * (position 0) and also on a larger buffer positioned at the record start.
   */
  public static long getCdOffset(ByteBuffer eocd) {
    checkLittleEndian(eocd);
    return getUint32At(eocd, eocd.position() + EOCD_CD_OFFSET_OFFSET);
  }

  public static long getCdSize(ByteBuffer eocd) {
    checkLittleEndian(eocd);
    return getUint32At(eocd, eocd.position() + EOCD_CD_SIZE_OFFSET);
  }

  public static int getEntryCount(ByteBuffer eocd) {
    checkLittleEndian(eocd);
    return getUint16(eocd, eocd.position() + EOCD_ENTRY_COUNT_OFFSET);
  }

  public static Pair findEocd(ZipDataSource data) throws IOException {
    if (data.size() < EOCD_MIN_SIZE) {
      return null;
    }
    // A 22-byte read covers the usual case with no comment; the wider read of up to 22 + 65535
    // bytes runs only when that fails.
    Pair result = findEocdWithComment(data, 0);
    if (result != null) {
      return result;
    }
    return findEocdWithComment(data, MAX_UNSIGNED_16);
  }

  private static Pair findEocdWithComment(ZipDataSource data, int maxCommentSize)
      throws IOException {
    if (maxCommentSize < 0 || maxCommentSize > MAX_UNSIGNED_16) {
      throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
    }

    long size = data.size();
    if (size < EOCD_MIN_SIZE) {
      return null;
    }

    // Reads only bytes that exist: for a 100-byte file and maxCommentSize 65535 this is 22 +
    // min(65535, 78) = 100 bytes from offset 0; with maxCommentSize 0 it is 22 bytes from offset
    // 78.
    int exactReadableBytes =
        EOCD_MIN_SIZE + (int) Math.min(maxCommentSize, size - EOCD_MIN_SIZE);
    long startPos = size - exactReadableBytes;

    ByteBuffer eocdAndComment = data.readRange(startPos, exactReadableBytes);
    eocdAndComment.order(ByteOrder.LITTLE_ENDIAN);

    int eocdPositionInBuf = searchEocdOffset(eocdAndComment);
    if (eocdPositionInBuf == -1) {
      return null;
    }

    eocdAndComment.position(eocdPositionInBuf);

    // slice() starts the new buffer at the record and resets its byte order to big-endian, so the
    // order is set again because the getters check it.
    ByteBuffer eocd = eocdAndComment.slice();
    eocd.order(ByteOrder.LITTLE_ENDIAN);
    // The Pair holds the record buffer and its file offset as a boxed long.
    long eocdAbsoluteOffset = startPos + eocdPositionInBuf;

    return new Pair(eocd, eocdAbsoluteOffset);
  }

  // Scans backwards for the EOCD signature whose stored comment length matches its position.
  private static int searchEocdOffset(ByteBuffer eocdAndComment) {
    checkLittleEndian(eocdAndComment);
    final int capacity = eocdAndComment.capacity();
    if (capacity < EOCD_MIN_SIZE) {
      return -1;
    }

    // With capacity 30 the loop checks start 8 expecting comment length 0, then start 7 expecting
    // 1, and so on down to start 0 expecting 8, so the candidate nearest the end wins.
    final int maxCommentLength = Math.min(capacity - EOCD_MIN_SIZE, MAX_UNSIGNED_16);
    final int eocdWithEmptyCommentStartPosition = capacity - EOCD_MIN_SIZE;

    for (int expectedCommentLength = 0;
        expectedCommentLength <= maxCommentLength;
        expectedCommentLength++) {
      int eocdStartPos = eocdWithEmptyCommentStartPosition - expectedCommentLength;

      // Uses absolute indices from 0 up to capacity, so the content to scan must begin at index 0.
      if (eocdAndComment.getInt(eocdStartPos) == EOCD_SIGNATURE) {
        int actualCommentLength =
            getUint16(eocdAndComment, eocdStartPos + EOCD_COMMENT_LEN_OFFSET);
        // The length check rejects signature bytes that merely sit inside a comment, because their
        // stored length would not reach exactly to the end.
        if (actualCommentLength == expectedCommentLength) {
          return eocdStartPos;
        }
      }
    }

    return -1;
  }

  static void checkLittleEndian(ByteBuffer buffer) {
    if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
      throw new IllegalArgumentException("");
    }
  }

  public static int getUint16(ByteBuffer buffer, int offset) {
    // Masking drops sign extension, so a stored 0xFFFF reads as 65535, not -1.
    return buffer.getShort(offset) & 0xffff;
  }

  private static int readUint16(ByteBuffer buffer) {
    return buffer.getShort() & 0xffff;
  }

  static void putUint16At(ByteBuffer buffer, int offset, int value) {
    // The range check comes before the narrowing cast, which would otherwise silently wrap values
    // such as 70000.
    if (value < 0 || value > 0xffff) {
      throw new IllegalArgumentException("");
    }
    buffer.putShort(offset, (short) value);
  }

  static void putUint32At(ByteBuffer buffer, int offset, long value) {
    if (value < 0 || value > 0xffffffffL) {
      throw new IllegalArgumentException("uint32 value of out range: " + value);
    }
    buffer.putInt(offset, (int) value);
  }

  public static void putUint16(ByteBuffer buffer, int value) {
    if (value < 0 || value > 0xFFFF) {
      throw new IllegalArgumentException("uint16 value of out range: " + value);
    }
    buffer.putShort((short) value);
  }

  static long getUint32At(ByteBuffer buffer, int offset) {
    // Same masking for 32 bits: 0xFFFFFFFF becomes 4294967295 in a long.
    return buffer.getInt(offset) & 0xffffffffL;
  }

  static long readUint32(ByteBuffer buffer) {
    return buffer.getInt() & 0xffffffffL;
  }

  static void putUint32(ByteBuffer buffer, long value) {
    if (value < 0 || value > 0xFFFFFFFFL) {
      throw new IllegalArgumentException("uint32 value of out range: " + value);
    }
    buffer.putInt((int) value);
  }

  private static CompressedEntry deflateWithCrc(ByteBuffer buffer) {
    final int uncompressedSize = buffer.remaining();
    final byte[] uncompressedBytes;
    final int uncompressedOffset;
    // A heap buffer is read in place through its backing array; moving position to limit marks the
    // input as consumed, just as the copying get() path does.
    if (buffer.hasArray()) {
      uncompressedBytes = buffer.array();
      uncompressedOffset = buffer.arrayOffset() + buffer.position();
      buffer.position(buffer.limit());
    } else {
      uncompressedBytes = new byte[uncompressedSize];
      uncompressedOffset = 0;
      buffer.get(uncompressedBytes);
    }
    CRC32 crc32Calc = new CRC32();
    // The CRC covers the uncompressed bytes, which is the value a ZIP entry records.
    crc32Calc.update(uncompressedBytes, uncompressedOffset, uncompressedSize);
    long crc32 = crc32Calc.getValue();

    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    // nowrap=true emits raw deflate with no zlib header or trailer, the form that ZIP method 8
    // stores.
    Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION, true);
    compressor.setInput(uncompressedBytes, uncompressedOffset, uncompressedSize);
    compressor.finish();
    byte[] buf = new byte[65536];
    // Output is drained in 64 KiB chunks until the stream finishes, since one deflate call may not
    // hold the whole result.
    while (!compressor.finished()) {
      int c = compressor.deflate(buf);
      outStream.write(buf, 0, c);
    }
    // end() frees the compressor's native memory right away instead of leaving it to garbage
    // collection.
    compressor.end();

    final byte[] compressedOut = outStream.toByteArray();
    return new CompressedEntry(uncompressedSize, crc32, compressedOut);
  }

  /**
   * Result of deflateWithCrc: the input length, the CRC-32 of the input and the raw deflate bytes,
   * with the array stored by reference.
   */
  public static final class CompressedEntry {

    public final int uncompressedSize;
    public final long crc32;
    public final byte[] compressedData;

    public CompressedEntry(int uncompressedSize, long crc32, byte[] compressedData) {
      this.uncompressedSize = uncompressedSize;
      this.crc32 = crc32;
      this.compressedData = compressedData;
    }
  }
}
