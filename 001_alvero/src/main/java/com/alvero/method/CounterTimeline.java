/*
 * Keeps a counter's records in arrival order; add, size and get share the object's lock.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.CounterRecordProto;

import java.util.ArrayList;

/**
 * The samples of one telemetry counter, oldest first.
 */
public final class CounterTimeline {
  @NotNull private final ArrayList<CounterRecordProto> records = new ArrayList<>();

  public synchronized void add(@NotNull CounterRecordProto record) {
    records.add(record);
  }

  public synchronized int size() {
    return records.size();
  }

  @NotNull
  public synchronized CounterRecordProto get(int index) {
    // Throws for an index outside 0 to size minus one; size and get lock separately, so a reader
    // should not assume that size still holds if other threads keep adding.
    return records.get(index);
  }
}
