/*
 * Keeps a session's threads in a TreeMap keyed by id, with every method except get synchronized on
 * the table; get goes through the synchronized find and turns a missing id into an
 * IllegalArgumentException.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The threads of a session by id.
 */
public final class ThreadTable {
  @NotNull private final TreeMap<Integer, FinalizerInfo> threads = new TreeMap<>();

  public synchronized void put(int id, @NotNull FinalizerInfo thread) {
    threads.put(id, thread);
  }

  /**
   * Null when no thread has the id.
   */
  @Nullable
  public synchronized FinalizerInfo find(int id) {
    return threads.get(id);
  }

  @NotNull
  public FinalizerInfo get(int id) {
    FinalizerInfo thread = find(id);
    if (thread == null) {
      throw new IllegalArgumentException("No thread " + id);
    }
    return thread;
  }

  /**
   * In id order.
   */
  @NotNull
  public synchronized Collection<FinalizerInfo> getAll() {
    // The values are copied into a new list, so callers can iterate it while other threads put
    // threads.
    return new ArrayList<>(threads.values());
  }

  public synchronized int size() {
    return threads.size();
  }
}
