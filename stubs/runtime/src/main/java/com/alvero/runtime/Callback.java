package com.alvero.runtime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the profiling agent's native (JNI) bridge that the probes call inside the profiled
 * JVM. It answers from plain Java: the VM is always in its live phase, each object gets an id of
 * its own on first request and keeps it, and a process handle gives no pid.
 */
public final class Callback {
  /** The JVMTI live phase. */
  private static final int LIVE_PHASE = 4;

  private record Entry(WeakReference<Object> object, long id) {
  }

  private static final HashMap<Integer, List<Entry>> idsByHash = new HashMap<>();
  private static long nextId = 1;

  private Callback() {
  }

  public static int getPhase() {
    return LIVE_PHASE;
  }

  public static synchronized long objectGetId(Object obj) {
    List<Entry> entries = idsByHash.computeIfAbsent(System.identityHashCode(obj), h -> new ArrayList<>());
    entries.removeIf(e -> e.object().get() == null);
    for (Entry e : entries) {
      if (e.object().get() == obj) return e.id();
    }
    long id = nextId++;
    entries.add(new Entry(new WeakReference<>(obj), id));
    return id;
  }

  /** A Windows process handle; without native code its pid cannot be read. */
  public static int getProcessId(long handle) {
    return 0;
  }
}
