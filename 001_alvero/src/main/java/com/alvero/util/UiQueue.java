package com.alvero.util;

import com.alvero.annotations.NotNull;

import javax.swing.SwingUtilities;
import java.util.concurrent.CompletableFuture;

/** The Swing event queue. */
public final class UiQueue {
  private UiQueue() {
  }

  /** Completes once the events queued before this call have been handled. */
  public static @NotNull CompletableFuture<Void> flush() {
    CompletableFuture<Void> done = new CompletableFuture<>();
    SwingUtilities.invokeLater(() -> done.complete(null));
    return done;
  }
}
