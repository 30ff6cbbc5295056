package com.alvero.app;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;

/**
 * The program's lifetime: what is to be released when the program ends.
 */
public final class Lifetime {
  @NotNull private final ArrayList<Runnable> disposers = new ArrayList<>();

  public synchronized void onDispose(@NotNull Runnable disposer) {
    disposers.add(disposer);
  }

  /**
   * Runs the disposers in the order they were added, each once.
   */
  public void dispose() {
    ArrayList<Runnable> toRun;
    synchronized (this) {
      toRun = new ArrayList<>(disposers);
      disposers.clear();
    }
    toRun.forEach(Runnable::run);
  }
}
