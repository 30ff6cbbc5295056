/*
 * Stores one positive long per index in a byte array. A multiple of 4 is kept as its quarter in
 * one byte, while every other value goes to a side map keyed by index, with 0xFF in the byte
 * marking it. Reads check for that marker first, and an index never written reads as 0.
 */
package com.alvero.g.allocation;

import com.alvero.contracts.Checks;
import com.alvero.annotations.NotNull;
import com.alvero.util.IllegalIndexException;

public final class PackedSizeMap {
  private static final long MASK = 0x3;
  private static final int SHIFT = 2;
  private static final byte ESCAPE = (byte) 0xFF;
  private static final int LIMIT = 1 << Byte.SIZE;

  private final int capacity;
  private final byte[] packed;
  private final a.a.ag overflow = new a.a.ag(1000, 0.75f);

  public PackedSizeMap(int capacity) {
    this.capacity = capacity;
    packed = new byte[capacity];
  }

  public long get(int index) {
    byte v = packed[index];
    // For a byte that is not the marker, the value is the unsigned byte times 4, so 0xFE reads as
    // 1016.
    return v == ESCAPE ? overflow.get(index) : ((0xFFL & v) << SHIFT);
  }

  public void put(int index, long value) {
    if (value <= 0) throw new IllegalIndexException(value);
    // multiples of 4 that fit below the escape byte are stored in a single byte, the rest go to the overflow map
    if ((value & MASK) == 0) {
      long shifted = value >> SHIFT;
      // The quarter must stay below 255 so that it never equals the marker byte: 1016 fits as 254,
      // but 1020 gives 255 and goes to the overflow map, as does 6 because it is not a multiple of
      // 4.
      if (shifted < LIMIT - 1) {
        packed[index] = (byte) shifted;
        return;
      }
    }
    packed[index] = ESCAPE;
    overflow.q(index, value);
  }

  public long add(int index, long delta) {
    // The sum is stored through put, so a result of zero or less is rejected there.
    if (index < 0) Checks.indexOutOfRange();
    long old = get(index);
    long result = old + delta;
    put(index, result);
    return result;
  }

  @NotNull
  public String describe() {
    // Reports the capacity, the number of overflow entries and their share of the capacity as a
    // whole-number percentage.
    return capacity + " " + overflow.size() + " (" + (100l * overflow.size() / capacity) + "%)";
  }
}
