/*
 * Provides a count column over a call tree, with values taken from the tree's TimeAccumulator:
 * per-frame totals for frame lookups and per-entry self counts for node lookups. The create
 * factory chooses invocation counts for tracing sessions, or sample counts for sampling sessions
 * that record them. The countsInvocations flag chosen there sets the default name, the description
 * and the column type. The column is never time based and uses a unit divisor of 1.
 */
package com.alvero.method.cpu;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.CallTree;
import com.alvero.method.CountMeasure;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingModes;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.CpuProfilingMode;

public class InvocationCountColumn extends CountMeasure {

  public static final String COUNT_NAME = "Count";
  public static final String SAMPLES_NAME = "Samples";

  public static final String INVOCATION_COUNT_DESCRIPTION = "Method invocation count";
  public static final String SAMPLE_COUNT_DESCRIPTION = "Sample count";

  public static final boolean ENABLED_BY_DEFAULT = false;

  public static final int DEFAULT_PRIORITY = 1;

  @NotNull private final CallTree tree;
  @NotNull private final String name;
  @NotNull private final String description;
  /**
   * True for invocation counts and false for sample counts; only invocation counts report the
   * CPU_INVOCATION_COUNT column type, while sample counts report OTHER.
   */
  private final boolean countsInvocations;

  private InvocationCountColumn(@NotNull CallTree tree,
                                @NotNull String name,
                                @NotNull String description,
                                boolean countsInvocations)
  {
    this.tree = tree;
    this.name = name;
    this.description = description;
    this.countsInvocations = countsInvocations;
  }

  public InvocationCountColumn(@NotNull CallTree tree,
                               @NotNull String name,
                               boolean countsInvocations)
  {
    this(tree, name, countsInvocations ? INVOCATION_COUNT_DESCRIPTION : SAMPLE_COUNT_DESCRIPTION, countsInvocations);
  }

  public InvocationCountColumn(@NotNull CallTree tree, boolean countsInvocations) {
    this(tree,
         countsInvocations ? COUNT_NAME : SAMPLES_NAME,
         countsInvocations ? INVOCATION_COUNT_DESCRIPTION : SAMPLE_COUNT_DESCRIPTION,
         countsInvocations);
  }

  /**
   * Returns null when the session is neither tracing nor a sampling session that has sample
   * counts, so callers must check the result before adding the column.
   */
  @Nullable
  public static InvocationCountColumn create(@NotNull CallTree tree) {
    ProfilingSession session = tree.getSession();
    CpuProfilingMode profilingMode = session.getCpuProfilingMode();
    if (profilingMode == CpuProfilingMode.CPU_MODE_TRACING) {
      return new InvocationCountColumn(tree, true);
    }
    else if (ProfilingModes.isSampling(profilingMode) && session.hasSampleCounts()) {
      return new InvocationCountColumn(tree, false);
    }
    else {
      return null;
    }
  }

  /**
   * The argument goes to getFrameCount, which returns 0 before the accumulator has calculated
   * times, when there was no CPU data, or when the index lies beyond its per-frame array.
   */
  @Override
  public long getValue(int tfi) {
    return tree.getTimeAccumulator().getFrameCount(tfi);
  }

  /**
   * Ignores the session; the value depends only on this column's tree.
   */
  @Override
  public long getValueForSession(@NotNull ProfilingSession session, int frame) {
    return getValue(frame);
  }

  /**
   * Passes the node id and rootTfi to getSelfCount as thread and frame, so a pair with no entry in
   * the accumulator yields 0.
   */
  @Override
  public long getValueForNode(@NotNull FinalizerInfo callTreeNode, int rootTfi) {
    return tree.getTimeAccumulator().getSelfCount(callTreeNode.id, rootTfi);
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession session,
                                       @NotNull FinalizerInfo callTreeNode,
                                       int rootTfi)
  {
    return getValueForNode(callTreeNode, rootTfi);
  }

  @NotNull
  @Override
  public final String getName() {
    return name;
  }

  @NotNull
  @Override
  public final String getDescription() {
    return description;
  }

  @Override
  public final boolean isTimeBased() {
    return false;
  }

  @Override
  public long getUnitDivisor() {
    return 1;
  }

  @Override
  public Measure.ColumnType getColumnType() {
    return countsInvocations ? Measure.ColumnType.CPU_INVOCATION_COUNT : Measure.ColumnType.OTHER;
  }
}
