/*
 * Keeps numbers and their display strings in two separate maps keyed by int index; only
 * formatNumber fills the string map, and putNumber does not clear it.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberCache {
  public @Nullable2 BigInteger bigIntegerAt(int i) {
    final Number r = numbers.get(i);
    // Returns null when the stored value is not a BigInteger, such as a BigDecimal at the same
    // index.
    return r instanceof BigInteger ? (BigInteger) r : null;
  }

  public @Nullable2 BigDecimal bigDecimalAt(int i) {
    final Number r = numbers.get(i);
    return r instanceof BigDecimal ? (BigDecimal) r : null;
  }

  public @NotNull <T extends Number> T putNumber(int i, @NotNull T number) {
    numbers.put(i, number);
    if (number == null) throw new IllegalStateException("Method must not return null");
    return number;
  }

  public @NotNull String formatNumber(int i, @NotNull Number n) {
    final String k = strings.get(i);
    // Once an index has a string, later calls return it and ignore n, so formatNumber(3, 5) then
    // formatNumber(3, 7) both give "5".
    if (k != null) {} else {
      String v;
      try {
        // toPlainString keeps a BigDecimal out of exponent form, so 1E+3 becomes "1000".
        v = n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString();
      } catch (Exception e) {
        v = e.toString(); // error displays as string
      }
      strings.put(i, v);
      assert v != null;
      return v;
    }
    assert k != null;
    return k;
  }

  /**
   * Number values (index -> number)
   */
  private final IntKeyMap<Number> numbers = new IntKeyMap<Number>();

  /**
   * String values cache (index -> string)
   */
  private final IntKeyMap<String> strings = new IntKeyMap<String>();
}
