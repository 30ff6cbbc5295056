/*
 * Computes sizes of object sets in a heap snapshot. It sums per-object shallow sizes, or uses the
 * snapshot's retained size for a single object when dominators are computed. Sets are held as
 * native bit sets: a native routine fills the given set when the calculator is built, and other
 * routines build the sets that are sized and closed afterwards.
 */
package com.alvero.g.allocation;

import com.alvero.Natives;
import com.alvero.contracts.Checks;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.util.IntCounter;

public final class SizeCalculator {
  private final HeapSnapshot snapshot;

  SizeCalculator(@NotNull HeapSnapshot snapshot, @NotNull ObjectBitSet bitSet) {
    this.snapshot = snapshot;
    // The set is prepared before the native call fills it through its handle and validated after
    // it, and the same validate step follows every other native fill in this class.
    bitSet.prepare();
    Natives.f(snapshot.getNativeHandle(), snapshot.getRootIds(), bitSet.getHandle());
    bitSet.validate();
  }

  public long sizeOf(@NotNull ObjectBitSet set) {
    // A one-element set is answered with a single shallow-size lookup, so no iterator is needed.
    if (set.isEmpty()) return 0;
    else if (set.count() == 1) return snapshot.getShallowSize(set.first());
    else return sumElementSizes(set);
  }

  private long sumElementSizes(@NotNull ObjectBitSet objects) {
    // The field is copied into a local before the loop that reads it once per object.
    HeapSnapshot snapshot = this.snapshot;
    long sum = 0;
    for (BitSetIterator it = objects.iterator(); it.hasNext();) {
      sum += snapshot.getShallowSize(it.next());
    }
    return sum;
  }

  public ObjectBitSet copySet(ObjectBitSet objects) {
    ObjectBitSet copy = snapshot.newObjectSet();
    // The copy is filled natively from the given set together with the snapshot's root ids, so its
    // members and count can differ from the input.
    Natives.f0m(snapshot.getNativeHandle(), objects.getHandle(), snapshot.getRootIds(), copy.getHandle());
    copy.validate();
    return copy;
  }

  private ObjectBitSet slice(@NotNull int[] indexes, int from, int to) {
    // Bounds are checked before the slice array reaches native code.
    if (from < 0) Checks.indexOutOfRange();
    if (to > indexes.length) Checks.indexOutOfRange();
    if (from > to) Checks.indexOutOfRange();
    ObjectBitSet set = snapshot.newObjectSet();
    Natives.f0o(snapshot.getNativeHandle(), indexes, from, to, snapshot.getRootIds(), set.getHandle());
    set.validate();
    return set;
  }

  public long sizeOfArray(int[] objects) {
    return sizeOfRange(objects, 0, objects.length);
  }

  /**
   * Bounds follow the half-open range [from, to). With dominators computed one index gives its
   * retained size; otherwise the summed shallow sizes of the set built natively from the slice.
   */
  public long sizeOfRange(@NotNull int[] indexes, int from, int to) {
    if (from < 0) Checks.indexOutOfRange();
    if (to > indexes.length) Checks.indexOutOfRange();
    if (from > to) Checks.indexOutOfRange();
    if (from == to) return 0;
    else if (from == to - 1 && HeapSnapshot.computeDominators) return snapshot.getRetainedSize(indexes[from]);
    else {
      // The temporary set is closed by try-with-resources even when sizing throws.
      try (ObjectBitSet set = slice(indexes, from, to)) {
        return sizeOf(set);
      }
    }
  }

  public long sizeOfTracked(@NotNull ObjectBitSet set, @Nullable2 IntCounter allocationCount) {
    if (set.isEmpty()) return 0;
    else if (HeapSnapshot.computeDominators && allocationCount == null && set.count() == 1) {
      return snapshot.getRetainedSize(set.first());
    } else {
      try (ObjectBitSet reachable = copySet(set)) {
        long size = sizeOf(reachable);
        // The counter grows by the size of the copied set rather than the input set.
        if (allocationCount != null) allocationCount.add(reachable.count());
        return size;
      }
    }
  }

  public long sizeOfSet(ObjectBitSet set) {
    return sizeOfTracked(set, null);
  }
}
