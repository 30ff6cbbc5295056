/*
 * A callback that receives one value at a time with its index.
 */
package com.alvero.g.allocation;

public interface ValueVisitor {
  void processValue(long value, long index);
}
