/*
 * Exposes a call tree's TimeAccumulator as a time column: frame lookups read per-frame millisecond
 * totals, and node lookups read self time scaled down by 1000. For sampling or statistical app
 * models the same values are labelled as sample counts. createOwnTimeColumn wraps this column in a
 * WeightCalculator with matching own-time labels.
 */
package com.alvero.method.cpu;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ValueFormat;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SecondaryTree;
import com.alvero.method.WeightCalculator;

public class TimeColumn extends Measure {
  public static final String TIME_NAME = "Time (ms)";
  public static final String TIME_DESCRIPTION = "Time spent in the method including time spent in subcalls";

  public static final boolean IS_VISIBLE_BY_DEFAULT = true;

  public static final int TIME_SCALE = 1_000;

  @NotNull private final CallTree tree;
  /**
   * Read once in the constructor; it changes only names and descriptions, never values.
   */
  private final boolean samplesBased;

  public TimeColumn(@NotNull CallTree tree) {
    super();
    AppModel appModel = tree.getAppModel();
    this.tree = tree;
    this.samplesBased = appModel.isSampling() || appModel.isStatistical();
  }

  @Nullable
  public SecondaryTree getSecondaryTree() {
    return tree.getTimeAccumulator().getSecondaryTree();
  }

  /**
   * Takes the value from getFrameTime, whose totals are already divided by 1000, and which returns
   * 0 before times are calculated.
   */
  @Override
  public long getValue(int tfi) {
    return tree.getTimeAccumulator().getFrameTime(tfi);
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession session, int frame) {
    return getValue(frame);
  }

  /**
   * Divides the raw self time by TIME_SCALE using integer division, so 2999 gives 2.
   */
  @Override
  public long getValueForNode(@NotNull FinalizerInfo callTreeNode, int rootTfi) {
    return tree.getTimeAccumulator().getSelfTime(callTreeNode.id, rootTfi) / TIME_SCALE;
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession session,
                                       @NotNull FinalizerInfo callTreeNode,
                                       int rootTfi)
  {
    return getValueForNode(callTreeNode, rootTfi);
  }

  @Override
  public final long getUnitDivisor() {
    return TIME_SCALE;
  }

  @NotNull
  @Override
  public ValueFormat getValueFormat() {
    return ValueFormat.VALUE_AS_IS;
  }

  @NotNull
  @Override
  public String getName() {
    return samplesBased ? "Samples" : TIME_NAME;
  }

  @NotNull
  @Override
  public final String getDescription() {
    return samplesBased ? "In how many samples the stack trace appeared" : TIME_DESCRIPTION;
  }

  /**
   * Reports the column as time based even when it is labelled as samples.
   */
  @Override
  public boolean isTimeBased() {
    return true;
  }

  /**
   * Builds a column on top of this one whose labels follow samplesBased; how it derives its values
   * is left to WeightCalculator.
   */
  public final WeightCalculator createOwnTimeColumn() {
    return new WeightCalculator(tree.getAppModel(), this,
                                samplesBased ? "Own samples" : "Own Time (ms)",
                                samplesBased
                                ? "In how many samples the stack trace appeared, excluding subcalls"
                                : "Time spent in the method excluding time spent in subcalls");
  }
}
