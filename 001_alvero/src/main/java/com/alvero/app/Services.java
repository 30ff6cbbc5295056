package com.alvero.app;

import com.alvero.annotations.NotNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The program's shared workers.
 */
public final class Services {
  @NotNull private final ScheduledExecutorService profiler = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "Profiler agents");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The thread that brings the live models up to date from their agents.
   */
  @NotNull
  public ScheduledExecutorService getProfiler() {
    return profiler;
  }
}
