package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.AllocationCounters;
import com.alvero.method.CallGraph;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;

/**
 * Measures used on object allocation views (average rate, sizeof, stack trace tree).
 */
public final class SessionAllocationMetrics {

  @NotNull public final SessionObjectCountMetric objects;
  @NotNull public final SessionSizeMetric size;
  @NotNull public final SessionRateMetric rate;
  @Nullable2 public final ObjectBitSet selection;
  @Nullable2 private final AllocationCounters cached;

  @Nullable2 private final ClassRef thread;
  private final boolean perClass;

  /**
   * @param ps        current profiling session (model created from current snapshot)
   * @param selection    objects whose allocations are measured; if null, all objects of the snapshot
   * @param type         selected type
   * @param perClass     if true, per-thread values are accumulated as well
   */
  public SessionAllocationMetrics(
      @NotNull ProfilingSession ps,
      @Nullable2 ObjectBitSet selection,
      @Nullable2 ClassRef type, boolean perClass) {
    // Unlike ObjectAllocationMetrics, this constructor ends by calling update, so values are
    // filled at once.
    this.thread = type;
    this.perClass = perClass;
    objects = new SessionObjectCountMetric(ps);
    size = new SessionSizeMetric(ps);
    rate = new SessionRateMetric(objects, AllocationMode.forSession(ps));
    rate.updateFromSession(ps.getCallGraph());

    // A null selection falls back to all snapshot objects; it stays null when there is no
    // snapshot.
    ObjectBitSet newSelection = selection != null ? selection : ps.hasSnapshot() ? ps.getSnapshot().getAllObjectsSet() : null;

    // Filtering builds a new set, leaving the caller's set unchanged.
    if (type != null && newSelection != null) {
      // filter by class
      final ObjectBitSet unfiltered = newSelection;
      final HeapSnapshot hs = newSelection.getMemPart();
      newSelection = hs.newObjectSet();
      for (BitSetIterator iterator = unfiltered.iterator();
           iterator.hasNext(); ) {
        final int oid = iterator.next();
        if (hs.getClassOf(oid).getClassRef().equals(type))
          newSelection.mark(oid);
      }
    }

    this.selection = newSelection;

    // This tests the parameter, not the resolved selection. The all-objects fallback is not
    // cached, so update reads the call graph's counters instead.
    if (selection == null) {
      cached = null;
    } else {
      cached = new AllocationCounters();
      AllocationHelper.accumulate(this.selection, perClass, cached);
    }
    // Must run after cached is assigned, because update reads it.
    update(ps);
  }

  /**
   * Recompute all measures for specified profiling session.
   *
   * @param ps the profiling session
   * @see #SessionAllocationMetrics(ProfilingSession, ObjectBitSet, ClassRef, boolean)
   */
  public void update(@NotNull ProfilingSession ps) {
    final CallGraph cg = ps.getCallGraph();
    final AllocationCounters rd;
    // With no selection and no type, the call graph's counters are used. Cached counters win when
    // present. Otherwise counters are computed for the type.
    if (cached == null && thread == null) {
      rd = cg.getAllocationCounters();
    } else if (cached != null) {
      rd = cached;
    } else {
      rd = new AllocationCounters();
      rd.compute(cg, thread, perClass);
    }
    rate.updateFromSession(cg);
    // The metrics share these lists by reference.
    objects.update(rd.counts, rd.perThreadCounts);
    // Frame 0, the root, counts every object.
    objects.count = rd.counts.get(0);
    size.update(rd.sizes, rd.perThreadSizes);
  }

  public Measure[] getCharts() {
    return new Measure[]{
        rate,
        objects,
        size,
    };
  }

  public Measure[] getTables() {
    return new Measure[]{
        rate,
        objects,
        size,
    };
  }

  public Measure[] getSummary() {
    return new Measure[]{
        size,
        rate,
        objects,
    };
  }

  public Measure[] getDetails() {
    return new Measure[]{
        objects,
        size,
        objects.ownColumn(),
        size.ownColumn(),
    };
  }
}
