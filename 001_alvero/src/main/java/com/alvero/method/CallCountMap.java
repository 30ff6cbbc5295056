package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.LinkedHashMap;

/**
 * Invocation counts by method id, in the order the methods were first counted.
 */
public final class CallCountMap {
  public interface Consumer {
    void accept(int methodId, long count);
  }

  @NotNull private final LinkedHashMap<Integer, Long> counts;

  public CallCountMap(int capacity) {
    counts = new LinkedHashMap<>(Math.max(capacity, 16));
  }

  public synchronized void add(int methodId, long count) {
    counts.merge(methodId, count, Long::sum);
  }

  /**
   * 0 for a method without a count.
   */
  public synchronized long get(int methodId) {
    return counts.getOrDefault(methodId, 0L);
  }

  public synchronized boolean isEmpty() {
    return counts.isEmpty();
  }

  public void forEach(@NotNull Consumer consumer) {
    LinkedHashMap<Integer, Long> copy;
    synchronized (this) {
      copy = new LinkedHashMap<>(counts);
    }
    copy.forEach(consumer::accept);
  }
}
