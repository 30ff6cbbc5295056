/*
 * Typed bit set of frame ids covering 0 up to the capacity; newEmpty is overridden so that copy
 * returns an Ancestry with the same factory and capacity.
 */
package com.alvero.method.bits;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.method.sets.BitSetView;

/**
 * A set of frame ids of a call graph.
 */
public final class Ancestry extends BitSetView<Ancestry> {
  private Ancestry(@NotNull BitSetFactory factory, int capacity) {
    super(factory, 0, capacity);
  }

  @NotNull
  public static Ancestry create(@NotNull BitSetFactory factory, int capacity) {
    return new Ancestry(factory, capacity);
  }

  @NotNull
  @Override
  protected Ancestry newEmpty() {
    return new Ancestry(factory, getCapacity());
  }
}
