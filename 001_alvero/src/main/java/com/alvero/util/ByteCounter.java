/*
 * Adds long deltas to a running byte total that starts at zero.
 */
package com.alvero.util;

public final class ByteCounter {
  private long total;

  public void add(long delta) {
    total += delta;
  }

  public long getTotal() {
    return total;
  }
}
