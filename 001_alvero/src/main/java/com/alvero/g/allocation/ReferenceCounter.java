/*
 * Counts, for each object id, how many references point to it from objects in the heap's reachable
 * set, walking that set once under the shared progress monitor.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.help.ProgressMonitor;
import com.alvero.method.sets.ObjectBitSet;

/**
 * Computes per-object number of incoming references.
 */
final class ReferenceCounter {

  /** Counters per objects */
  final int[] counts;

  ReferenceCounter(@NotNull HeapSnapshot hs) {
    final ObjectBitSet ofInterest = hs.getReachableSet();
    this.counts = new int[ofInterest.getCapacity()];
    final ProgressMonitor.Iteration it  = ProgressMonitor.instance().iterate(ofInterest);
    // populate counts
    while (it.hasNext()) {
      final int od = it.next();
      for (int i = 0, l = hs.getRefCount(od); i < l; i++) {
        final int refId = hs.getReference(od, i);
        // A reference value of 0 is skipped; every other id indexes counts directly, so it must be
        // below the reachable set's capacity.
        if (refId != 0) counts[refId]++;
      }
    }
  }
}
