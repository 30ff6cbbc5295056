package com.alvero.util.io;

import com.alvero.annotations.NotNull;
import com.alvero.util.concurrent.UncheckedClose;

public final class Silently {
  private Silently() {
  }

  /** Runs the action and ignores its failure. */
  public static void run(@NotNull UncheckedClose.ThrowingRunnable action) {
    try {
      action.run();
    } catch (Exception ignored) {
    }
  }
}
