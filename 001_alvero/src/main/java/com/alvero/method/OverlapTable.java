/*
 * Collects, for each (thread, frame) pair, the nested calls recorded under it, keyed by the long
 * that PackedTfi packs from the pair. Each method locks the table, so adds and lookups from
 * different threads do not interleave.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.cpu.NestedCall;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The nested calls recorded per (thread, frame), whose times a frame's time must cover.
 */
public final class OverlapTable {
  @NotNull private final HashMap<Long, ArrayList<NestedCall>> calls = new HashMap<>();

  public synchronized void add(int thread, int frame, @NotNull NestedCall call) {
    // The first call for a pair creates its list; later calls for the same pair append to it in
    // add order.
    calls.computeIfAbsent(PackedTfi.pack(thread, frame), k -> new ArrayList<>()).add(call);
  }

  public synchronized boolean isEmpty() {
    return calls.isEmpty();
  }

  @Nullable
  public synchronized ArrayList<NestedCall> getNestedCalls(int thread, int frame) {
    // The stored list itself, or null when nothing was added for the pair.
    return calls.get(PackedTfi.pack(thread, frame));
  }
}
