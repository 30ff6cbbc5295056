package com.alvero.ui.common.control;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.contract.Assertions;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;
import com.alvero.session.ProfilerSession;
import com.alvero.util.SnapshotException;
import com.alvero.util.logging.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Brings a live model up to date: while running, every few seconds, and at once on refresh, it
 * reads the agent's data into a new session and makes it the model's current one. It stops when
 * the agent is gone.
 */
public final class ProfilerControl {
  private static final long PERIOD_SECONDS = 5;

  @NotNull private final AppModel model;
  @NotNull private final ProfilerSession session;
  @NotNull private final ScheduledExecutorService profiler;
  @Nullable private ScheduledFuture<?> updates;

  public ProfilerControl(@NotNull AppModel model, @NotNull ScheduledExecutorService profiler) {
    ProfilerSession session = model.getLiveSession();
    if (session == null) Assertions.fail();
    this.model = model;
    this.session = session;
    this.profiler = profiler;
  }

  public synchronized boolean isRunning() {
    return updates != null;
  }

  /**
   * Starts the periodic updates, the first at once.
   */
  public synchronized void start() {
    if (updates == null && !session.isIdle()) {
      updates = profiler.scheduleWithFixedDelay(this::update, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * The view of the model is shown: the updates run.
   */
  public void attach() {
    start();
  }

  /**
   * The view is gone: the updates stop.
   */
  public synchronized void detach() {
    if (updates != null) {
      updates.cancel(false);
      updates = null;
    }
  }

  /**
   * Reads the agent's data now, on the profiler's thread.
   */
  public void refresh() {
    profiler.execute(this::update);
  }

  private void update() {
    try {
      ProfilingSession next = model.createSession();
      session.readData(next);
      model.update(next);
    } catch (AbortedException e) {
      detach();
    } catch (SnapshotException e) {
      Log.warn("Cannot read the profiling data: " + e.getMessage(), e);
    }
  }
}
