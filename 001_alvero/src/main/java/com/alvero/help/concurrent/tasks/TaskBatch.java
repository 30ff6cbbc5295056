package com.alvero.help.concurrent.tasks;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/**
 * Tasks run in parallel on the common pool; {@link #awaitAll()} waits for those submitted so far
 * and rethrows the first failure.
 */
public final class TaskBatch {
  @NotNull
  private final ArrayList<CompletableFuture<Void>> tasks = new ArrayList<>();

  public synchronized void submit(@NotNull Runnable task) {
    tasks.add(CompletableFuture.runAsync(task));
  }

  public void awaitAll() {
    CompletableFuture<?>[] pending;
    synchronized (this) {
      pending = tasks.toArray(new CompletableFuture<?>[0]);
      tasks.clear();
    }
    CompletableFuture.allOf(pending).join();
  }
}
