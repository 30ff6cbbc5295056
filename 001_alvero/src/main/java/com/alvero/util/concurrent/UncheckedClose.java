package com.alvero.util.concurrent;

import com.alvero.annotations.NotNull;
import com.alvero.util.logging.Log;

public final class UncheckedClose {
  private UncheckedClose() {
  }

  public interface ThrowingRunnable {
    void run() throws Exception;
  }

  /** Runs the action, rethrowing a checked exception unchecked. */
  public static void runUnchecked(@NotNull ThrowingRunnable action) {
    try {
      action.run();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs the action on a new daemon thread; an exception it throws is logged. */
  public static void runInBackground(@NotNull ThrowingRunnable action) {
    Thread thread = new Thread(() -> {
      try {
        action.run();
      } catch (Exception e) {
        Log.error(e);
      }
    }, "Background task");
    thread.setDaemon(true);
    thread.start();
  }
}
