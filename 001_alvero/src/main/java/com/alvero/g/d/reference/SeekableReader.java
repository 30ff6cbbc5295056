package com.alvero.g.d.reference;

import java.io.IOException;

/**
 * Reads a file at any position, in the byte order it was opened with.
 */
public interface SeekableReader {
  void seek(long position) throws IOException;

  void readFully(byte[] buffer, int offset, int length) throws IOException;

  byte readByte() throws IOException;

  short readShort() throws IOException;

  int readInt() throws IOException;

  long readLong() throws IOException;

  void close() throws IOException;
}
