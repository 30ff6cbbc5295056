package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.AllocationCounters;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;

/**
 * Measures used on object allocation views (average rate, sizeof, stack trace tree).
 */
public final class ObjectAllocationMetrics {

  @NotNull public final ObjectCountMetric objects;
  @NotNull public final ShallowSizeMetric size;
  @NotNull public final SessionRateMetric rate;
  @Nullable2 public final ObjectBitSet selection;
  @Nullable2 private final AllocationCounters cached;

  @Nullable2 private final ClassRef thread;
  private final boolean perClass;

  /**
   * @param context      current application model (model created from current snapshot)
   * @param selection    objects whose allocations are measured; if null, all objects of the snapshot
   * @param type         selected type
   * @param perClass     if true, per-thread values are accumulated as well
   */
  public ObjectAllocationMetrics(
      @NotNull AppModel context,
      @Nullable2 ObjectBitSet selection,
      @Nullable2 ClassRef type, boolean perClass) {
    this.thread = type;
    this.perClass = perClass;
    objects = new ObjectCountMetric(context);
    size = new ShallowSizeMetric(context);
    rate = new SessionRateMetric(objects, AllocationMode.forTree(context));
    // The divisor is set now, so the rate is usable before the first refresh. Counts and sizes
    // stay empty, reading 0, until refresh runs.
    rate.updateFromSession(context.getSession().getCallGraph());

    // A null selection falls back to all snapshot objects; it stays null when there is no
    // snapshot.
    ObjectBitSet newSelection = selection != null ? selection : context.findHeap() != null ? context.getHeapSnapshot().getAllObjectsSet() : null;

    // Filtering builds a new set, so the caller's set is never modified.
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

    // This tests the parameter, not the resolved selection. Counters are cached only for a
    // caller-given selection; the all-objects fallback leaves cached null, so refresh uses
    // call-graph counters.
    if (selection == null) {
      cached = null;
    } else {
      cached = new AllocationCounters();
      AllocationHelper.accumulate(this.selection, perClass, cached);
    }
  }

  /**
   * Recompute all measures for specified profiling session.
   *
   * @param ps the profiling session
   * @return the input profiling session
   * @see #ObjectAllocationMetrics(AppModel, ObjectBitSet, ClassRef, boolean)
   */
  public @NotNull ProfilingSession refresh(@NotNull ProfilingSession ps) {
    final CallGraph cg = ps.getCallGraph();
    final AllocationCounters rd;
    // There are three sources. With no selection and no type, the call graph's own counters are
    // used. With a selection, the cached counters are used. With only a type, counters are
    // computed fresh, filtered by that type.
    if (cached == null && thread == null) {
      rd = cg.getAllocationCounters();
    } else if (cached != null) {
      rd = cached;
    } else {
      rd = new AllocationCounters();
      rd.compute(cg, thread, perClass);
    }
    rate.updateFromSession(cg);
    // The metrics take these lists by reference.
    objects.update(rd.counts, rd.perThreadCounts);
    // Frame 0, the root, counts every object.
    objects.count = rd.counts.get(0);
    size.update(rd.sizes, rd.perThreadSizes);
    return ps;
  }

  public Measure[] getCharts() {
    return new Measure[]{
        rate,
        objects,
        size,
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
