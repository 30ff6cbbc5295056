package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Assertions;
import com.alvero.g.d.reference.SeekableReader;

import java.io.IOException;

/**
 * Byte sizes of the JVM field types in a snapshot file ('L' is a reference of the file's id size),
 * and the decoding of primitive values. Float and double values come back as their raw bits.
 */
public final class TypeSizes {
  private final int idSize;

  public TypeSizes(int idSize) {
    this.idSize = idSize;
  }

  public int getSize(char type) {
    switch (type) {
      case 'Z':
      case 'B':
        return 1;
      case 'C':
      case 'S':
        return 2;
      case 'I':
      case 'F':
        return 4;
      case 'J':
      case 'D':
        return 8;
      case 'L':
        return idSize;
      default:
        throw new IllegalArgumentException("type " + type);
    }
  }

  public static long readValue(char type, @NotNull SeekableReader reader) throws IOException {
    switch (type) {
      case 'Z':
        return reader.readByte() != 0 ? 1 : 0;
      case 'B':
        return reader.readByte();
      case 'C':
        return reader.readShort() & 0xffff;
      case 'S':
        return reader.readShort();
      case 'I':
      case 'F':
        return reader.readInt();
      case 'J':
      case 'D':
        return reader.readLong();
      default:
        Assertions.fail();
        return 0;
    }
  }
}
