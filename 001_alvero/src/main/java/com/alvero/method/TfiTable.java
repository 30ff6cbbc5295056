package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.Arrays;

/**
 * The (thread, frame) pairs of a call graph by their index, the tfi. Indexes are dense from 0.
 */
public final class TfiTable {
  public interface Consumer {
    void accept(int tfi, long packedTfi);
  }

  @NotNull private long[] packed = new long[256];
  private int size;

  synchronized int add(long packedTfi) {
    if (size == packed.length) {
      packed = Arrays.copyOf(packed, size * 2);
    }
    packed[size] = packedTfi;
    return size++;
  }

  public synchronized long getPacked(int tfi) {
    return packed[tfi];
  }

  public synchronized int size() {
    return size;
  }

  public void forEach(@NotNull Consumer consumer) {
    for (int tfi = 0; tfi < size(); tfi++) {
      consumer.accept(tfi, getPacked(tfi));
    }
  }
}
