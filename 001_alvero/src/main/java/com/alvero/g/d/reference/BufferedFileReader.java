/*
 * Decodes primitives through a ByteBuffer whose first byte maps to file offset bufferStart. seek
 * reuses the loaded bytes when it can and otherwise empties the buffer. Each read first calls
 * ensure, which refills from the file as needed.
 */
package com.alvero.g.d.reference;

import com.alvero.annotations.NotNull;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A {@link SeekableReader} over a file with a read buffer. The file is opened on the first read.
 */
public final class BufferedFileReader implements SeekableReader {
  @NotNull
  private final File file;
  @NotNull
  private final ByteBuffer buffer;
  private RandomAccessFile input;
  private long bufferStart;

  public BufferedFileReader(@NotNull File file, @NotNull ByteOrder byteOrder, int bufferSize) {
    this.file = file;
    // At least 8 bytes, so that ensure(8) for readLong always fits.
    buffer = ByteBuffer.allocate(Math.max(bufferSize, 8)).order(byteOrder);
    // An empty buffer in read mode, so the first read triggers a fill.
    buffer.limit(0);
  }

  @Override
  public void seek(long position) {
    // The end of the loaded bytes counts as inside. With bufferStart 100 and limit 50, seek(150)
    // sets position 50 and leaves nothing remaining.
    if (position >= bufferStart && position <= bufferStart + buffer.limit()) {
      buffer.position((int) (position - bufferStart));
    } else {
      bufferStart = position;
      buffer.limit(0);
    }
  }

  private void ensure(int count) throws IOException {
    if (buffer.remaining() >= count) return;
    if (input == null) input = new RandomAccessFile(file, "r");
    // Adds the consumed bytes to bufferStart; compact keeps the unread ones at the front, so the
    // file read resumes right after them.
    bufferStart += buffer.position();
    buffer.compact();
    input.seek(bufferStart + buffer.position());
    // Loops because a single read may return fewer bytes than needed.
    while (buffer.position() < count) {
      int read = input.read(buffer.array(), buffer.position(), buffer.remaining());
      if (read < 0) throw new EOFException(file.getPath());
      buffer.position(buffer.position() + read);
    }
    buffer.flip();
  }

  @Override
  public void readFully(byte[] target, int offset, int length) throws IOException {
    while (length > 0) {
      // Asks for only one byte per round, so a length larger than the buffer is copied in chunks.
      ensure(1);
      int chunk = Math.min(length, buffer.remaining());
      buffer.get(target, offset, chunk);
      offset += chunk;
      length -= chunk;
    }
  }

  @Override
  public byte readByte() throws IOException {
    ensure(1);
    return buffer.get();
  }

  @Override
  public short readShort() throws IOException {
    ensure(2);
    return buffer.getShort();
  }

  @Override
  public int readInt() throws IOException {
    ensure(4);
    return buffer.getInt();
  }

  @Override
  public long readLong() throws IOException {
    ensure(8);
    return buffer.getLong();
  }

  @Override
  public void close() throws IOException {
    if (input != null) input.close();
  }
}
