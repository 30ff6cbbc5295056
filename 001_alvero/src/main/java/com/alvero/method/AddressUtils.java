package com.alvero.method;

import com.alvero.annotations.NotNull;

public final class AddressUtils {
  private AddressUtils() {
  }

  /**
   * Two ints in one long, the first in the high half.
   */
  public static long pack(int high, int low) {
    return (long) high << 32 | low & 0xffffffffL;
  }

  /**
   * The eight bytes of the value, most significant first.
   */
  @NotNull
  public static byte[] toBytes(long value) {
    byte[] bytes = new byte[8];
    for (int i = 7; i >= 0; i--) {
      bytes[i] = (byte) value;
      value >>>= 8;
    }
    return bytes;
  }
}
