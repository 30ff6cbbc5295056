/*
 * Collects deadlock records under the object's lock and hands each to a consumer along with its
 * position in arrival order.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;

/**
 * The deadlocked threads of a session, in the order they were found.
 */
public final class DeadlockTable {
  public interface Consumer {
    void accept(int index, @NotNull DeadlockRecord record);
  }

  @NotNull private final ArrayList<DeadlockRecord> records = new ArrayList<>();

  public synchronized void add(@NotNull DeadlockRecord record) {
    records.add(record);
  }

  public void forEach(@NotNull Consumer consumer) {
    ArrayList<DeadlockRecord> copy;
    // The copy is taken under the lock and the consumer runs outside it, so records added
    // meanwhile neither wait for the consumer nor appear in this pass.
    synchronized (this) {
      copy = new ArrayList<>(records);
    }
    for (int i = 0; i < copy.size(); i++) {
      consumer.accept(i, copy.get(i));
    }
  }
}
