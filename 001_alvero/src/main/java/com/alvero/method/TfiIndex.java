package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.HashMap;

/**
 * Finds the tfi of a (thread, frame) pair in its table.
 */
public final class TfiIndex {
  @NotNull private final TfiTable table;
  @NotNull private final HashMap<Long, Integer> index = new HashMap<>();

  public TfiIndex(@NotNull TfiTable table) {
    this.table = table;
  }

  /**
   * -1 when the pair has no tfi and create is false; with create, a missing pair is added.
   */
  public synchronized int getTfi(int thread, int frame, boolean create) {
    long packed = PackedTfi.pack(thread, frame);
    Integer tfi = index.get(packed);
    if (tfi != null) {
      return tfi;
    }
    if (!create) {
      return -1;
    }
    int added = table.add(packed);
    index.put(packed, added);
    return added;
  }
}
