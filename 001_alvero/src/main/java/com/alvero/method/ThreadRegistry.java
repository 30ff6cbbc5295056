package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.TreeMap;

/**
 * The threads that have CPU data in a call graph.
 */
public final class ThreadRegistry {
  public static final class ThreadData {
    private boolean needsRootTime;

    /**
     * True when the thread's time at the root frame is to be summed from its top frames.
     */
    public boolean needsRootTime() {
      return needsRootTime;
    }
  }

  public interface Consumer {
    void accept(int thread, @NotNull ThreadData data);
  }

  @NotNull private final TreeMap<Integer, ThreadData> threads = new TreeMap<>();

  /**
   * Registers a thread whose samples give no time at the root frame, so the root time is summed.
   */
  public synchronized void registerSampled(int thread) {
    threads.computeIfAbsent(thread, t -> new ThreadData()).needsRootTime = true;
  }

  public synchronized int getThreadCount() {
    return threads.size();
  }

  public synchronized void forEach(@NotNull Consumer consumer) {
    threads.forEach(consumer::accept);
  }
}
