package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Reads a snapshot file byte by byte from an offset, through a buffer.
 */
public final class SnapshotReader implements Closeable {
  @NotNull private final RandomAccessFile file;
  @NotNull private final byte[] buffer;
  private int position;
  private int limit;

  public SnapshotReader(@NotNull File file, int bufferSize, long offset) throws IOException {
    this.file = new RandomAccessFile(file, "r");
    this.buffer = new byte[bufferSize];
    this.file.seek(offset);
  }

  /**
   * The next byte as 0 to 255, or -1 at the end of the file.
   */
  public int read() {
    if (position == limit) {
      try {
        limit = file.read(buffer);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      position = 0;
      if (limit <= 0) {
        limit = 0;
        return -1;
      }
    }
    return buffer[position++] & 0xFF;
  }

  @Override
  public void close() throws IOException {
    file.close();
  }
}
