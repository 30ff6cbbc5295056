/*
 * Builds a flat list of methods. collectPoints walks the frames chosen by scope and filter, keeps
 * those in the selection, and hands each frame's per-measure value, with the frame's method, to
 * one map per measure; it then makes one SourcePoint per method. getRootNodes wraps each point in
 * a row after filling in the single MeasureMath column, if there is one, from the values of its
 * two source columns. getChildNodes gives no children, so no row expands. In revert mode
 * markHotPaths first picks hot methods and their callers to narrow the frames taken.
 */
package com.alvero.ae.calltree;

import a.a.bs;
import a.a.bt;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.AbstractMeasureColumn;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.Scope;
import com.alvero.help.measures.MeasureWrappers;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.help.table.Sorter;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameLineCache;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.MeasureMath;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.WeightCalculator;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.util.IllegalIndexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

class MethodListModel extends TreeModelBase<TreeNode> {
  @NotNull protected final AppModel snapshot;
  @NotNull protected final Scope scope;
  @NotNull protected final Measure[] measures;
  /**
   * Passed with scope to session.getFrames to choose the frames read.
   */
  @Nullable2 private final CallMarker filter;
  /**
   * When set, frames outside it are ignored and it feeds the recursion check; createSelection also
   * intersects its result with it.
   */
  @Nullable2 private final Ancestry selection;
  /**
   * When true, measure columns get no total.
   */
  private final boolean adjustTimes;

  public MethodListModel(@NotNull AppResources resources,
                       @NotNull AppModel snapshot,
                       @NotNull Scope scope,
                       @NotNull Measure[] measures,
                       @Nullable2 CallMarker filter,
                       @Nullable2 Ancestry selection,
                       boolean adjustTimes,
                       @NotNull Sorter<TreeNode> sorter) {
    super(TreeNode.NO_NODES, sorter);
    this.selection = selection;
    this.adjustTimes = adjustTimes;
    Assertions.assertNotEmpty(measures);

    this.snapshot = snapshot;
    this.scope = scope;
    this.measures = measures;
    this.filter = filter;

    CallTreeOptions callTreeOptions = CallTreeOptions.forScope(scope);

    ColumnBuilder<TreeNode> methodColumn =
      new ColumnBuilder<>("Method", new NodeComparator(snapshot),
                          new CallNodeRenderer(resources, snapshot,
                                               CallNodeRenderer.RenderMode.METHOD_LIST,
                                               callTreeOptions));
    addColumn(methodColumn);

    // Measure i becomes column i + 1 and reads values[i], so column 1, set as the sort column
    // below, is the first measure.
    for (int i = 0; i < measures.length; i++) {
      Measure measure = measures[i];
      ColumnBuilder<TreeNode> c =
        new ColumnBuilder<>(measure.getName(), new ValueComparator(i), new MeasureColumn(i, measure, callTreeOptions), measure.getDescription());
      addColumn(c);
    }
    setSortColumn(getColumns().getColumn(1));
  }

  @NotNull
  public Object getNodeValue(@NotNull TreeNode node) {
    // A row wrapping a SourcePoint gives its method, and any other node gives the base model's
    // value. A null in either case ends in the IllegalStateException.
    if (node instanceof TreeRowData && ((TreeRowData)node).data instanceof SourcePoint) {
      TreeRowData row = (TreeRowData)node;

      Object object = row.data;
      SourcePoint methodCallSite = (SourcePoint)object;
      MethodInfo method = methodCallSite.method;
      if (method != null) {
        return method;
      }
    }
    else {
      Object data = super.getNodeValue(node);
      if (data != null) {
        return data;
      }
    }

    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  protected TreeRowData[] getRootNodes() {
    SourcePoint[] points = computePoints();
    int scaledMeasureIndex = -1;
    int nominatorMeasureIndex = 0;
    int denominatorMeasureIndex = 0;
    long multiplier = 0;
    // At most one measure may be a MeasureMath; a second one fails the assertion. Its numerator
    // and denominator are found among the columns by indexOfMeasure, which throws
    // IllegalIndexException if either is missing.
    for (int i = 0; i < measures.length; i++) {
      Measure measure = measures[i];

      if (measure instanceof MeasureMath) {
        MeasureMath scaledMeasure = (MeasureMath)measure;

        if (scaledMeasureIndex != -1) {
          Assertions.fail();
        }
        multiplier = scaledMeasure.getMultiplier();
        nominatorMeasureIndex = indexOfMeasure(scaledMeasure.numerator);
        denominatorMeasureIndex = indexOfMeasure(scaledMeasure.denominator);
        scaledMeasureIndex = i;
      }
    }
    // the derived measure is computed from the summed values of its two source measures
    if (scaledMeasureIndex != -1) {
      if (nominatorMeasureIndex < 0) {
        Assertions.fail();
      }
      if (denominatorMeasureIndex < 0) {
        Assertions.fail();
      }
      // Written into each point's values array in place, which its TreeRowData shares. Example: a
      // numerator value of 30, a denominator value of 4 and a multiplier of 100 store
      // MeasureMath.divide(3000, 4).
      for (SourcePoint point : points) {
        point.values[scaledMeasureIndex] =
          MeasureMath.divide(point.values[nominatorMeasureIndex] * multiplier, point.values[denominatorMeasureIndex]);
      }
    }

    ArrayList<TreeRowData> rowList = new ArrayList<>();
    for (SourcePoint point : points) {
      rowList.add(new TreeRowData(point));
    }

    TreeRowData[] rows = rowList.toArray(TreeRowData.NO_ROWS);
    if (rows == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return rows;
  }

  /**
   * Returns the first column whose measure equals the given one. It looks through one
   * DelegatingMeasure wrapper, so a wrapped column still matches its inner measure.
   */
  private int indexOfMeasure(@NotNull Measure measure) {
    for (int i = 0; i < measures.length; i++) {
      Measure curMeasure = measures[i];
      if (curMeasure instanceof MeasureWrappers.DelegatingMeasure) {
        curMeasure = ((MeasureWrappers.DelegatingMeasure)curMeasure).delegate;
      }
      if (measure.equals(curMeasure)) {
        return i;
      }
    }
    throw new IllegalIndexException(measure);
  }

  @NotNull
  protected final TreeNode[] getChildNodes(@NotNull TreeNode myNode) {
    TreeNode[] nodes = TreeNode.NO_NODES;
    if (nodes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return nodes;
  }

  @NotNull
  protected SourcePoint[] computePoints() {
    // revert is false here, so markHotPaths does not run for this list.
    SourcePoint[] points = collectPoints(snapshot, measures, filter, false, scope);
    if (points == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return points;
  }

  @NotNull
  public final Ancestry createSelection(@NotNull TreeRowData row, @NotNull ArrayList<MethodInfo> path) {
    MethodInfo method = null;
    TreeRowData current = row;
    while (current != null) {
      SourcePoint callSite = (SourcePoint)current.data;
      path.add(callSite.method);
      method = callSite.method;
      current = (TreeRowData)getParent(current);
    }
    Collections.reverse(path);
    CallGraph callGraph = snapshot.getSession().getCallGraph();
    Ancestry res = callGraph.newAncestry();
    AllocationMarker.markMethodAllocations(callGraph, method, res);
    if (selection != null) {
      res.intersect(selection);
    }
    if (res == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return res;
  }

  /**
   * Fills hotMethods and ancestors for the revert pass of collectPoints. Frames are read from the
   * last down to 1, skipping frame 0 and every frame in the line cache's known set. Each frame's
   * value for the measure goes to weights with its method, and max keeps the largest single frame
   * value.
   */
  private static void markHotPaths(@NotNull Measure measure,
                                   @NotNull AppModel snapshot,
                                   @NotNull HashSet<MethodInfo> hotMethods,
                                   @NotNull HashSet<MethodInfo> ancestors) {
    ProfilingSession session = snapshot.getSession();
    Ancestry known = session.getFrameLineCache().getKnownFrames();
    FrameTable hotTable = session.getFrameTable();

    WeightCalculator calculator = new WeightCalculator(snapshot, measure, "", "");

    bs<MethodInfo> weights = new bs<>();
    long max = 0;
    for (int f = session.getFrameCount() - 1; f > 0; f--) {
      if (!known.contains(f)) {
        long value = calculator.getValue(f);
        weights.c(session.getFrameMethod(f), value);
        max = Math.max(value, max);
      }
    }
    // methods weighing more than 1/50 of the maximum count as hot
    long hotWeight = max / 50;

    weights.a((m, value) -> {
      if (value > hotWeight) {
        hotMethods.add(m);
      }
      return true;
    });

    // hotFrames is every frame outside the known set; both sets are closed when the block ends.
    try (Ancestry hotFrames = session.newAncestry().markAll(known).invert();
         Ancestry visited = session.newAncestry()) {
      BitSetIterator it = hotFrames.iterator();
      while (it.hasNext()) {
        int f = it.next();
        if (visited.contains(f)) continue; // already processed

        MethodInfo hot = session.getFrameMethod(f);

        // Ignore constructor and own method
        if (hot.constructor || hot.own) continue;
        // The hot frame itself is neither marked nor added; the climb starts at its parent.
        f = hotTable.parentOf(f);
        // walk up the parent frames until reaching one already visited
        while (f != 0 && !visited.contains(f)) {
          visited.mark(f);
          ancestors.add(session.getFrameMethod(f));
          f = hotTable.parentOf(f);
        }
      }
    }
  }

  /**
   * Builds one SourcePoint per method from the frames of session.getFrames(scope, filter) that
   * pass the checks below, with one value per measure in column order.
   */
  @NotNull
  protected SourcePoint[] collectPoints(@NotNull AppModel snapshot,
                                        @NotNull Measure[] measures,
                                        @Nullable2 CallMarker filter,
                                        boolean revert,
                                        @NotNull Scope scope) {
    Assertions.assertNotEmpty(measures);
    ProfilingSession session = snapshot.getSession();
    CallGraph callGraph = session.getCallGraph();
    FrameTable hotTable = callGraph.getFrameTable();
    FrameLineCache lineCache = session.getFrameLineCache();

    //noinspection unchecked
    bs<MethodInfo>[] measureSumMaps = new bs[measures.length];
    for (int i = 0; i < measureSumMaps.length; i++) {
      measureSumMaps[i] = new bs<>();
    }
    HashSet<MethodInfo> hotMethods = new HashSet<>();
    HashSet<MethodInfo> ancestors = new HashSet<>();
    if (revert) {
      // In revert mode the first measure picks the hot methods.
      markHotPaths(measures[0], snapshot, hotMethods, ancestors);
    }
    Ancestry knownHots = lineCache.getKnownFrames();
    BitSetIterator frames = session.getFrames(scope, filter);
    while (frames.hasNext()) {
      int frame = frames.next();

      if (selection != null && !selection.contains(frame)) {
        continue; // ignore
      }
      MethodInfo method = hotTable.getFrameInfo(frame);

      // In revert mode a known frame is dropped when its method is in ancestors, and an unknown
      // frame is dropped unless its method is hot.
      if (revert) {
        if (knownHots.contains(frame)) {
          if (ancestors.contains(method)) {
            continue;
          }
        }
        else {
          if (!hotMethods.contains(method)) {
            continue;
          }
        }
      }
      // Own and special methods never get a row.
      if (method.own || method.special) {
        continue;
      }
      // For a frame isRecursive reports, with the selection passed in, only OWN_WEIGHT and
      // CPU_INVOCATION_COUNT measures take its value; every other measure skips it.
      boolean self = callGraph.isRecursive(frame, selection);

      for (int i = 0; i < measures.length; i++) {
        Measure measure = measures[i];
        if (self && measure.getKind() != Measure.Kind.OWN_WEIGHT
            && measure.getKind() != Measure.Kind.CPU_INVOCATION_COUNT) {
          continue;
        }
        long value = measure.getValue(frame);

        measureSumMaps[i].c(method, value);
      }
    }

    SourcePoint[] res = new SourcePoint[measureSumMaps[0].size()];
    int i = 0;
    bt<MethodInfo> it = measureSumMaps[0].axK();
    while (it.hasNext()) {
      it.asw();
      MethodInfo method = it.axJ();

      long[] values = new long[measures.length];
      for (int j = 0; j < values.length; j++) {
        values[j] = measureSumMaps[j].get(method);
      }
      res[i++] = new SourcePoint(method, 0, values, null, -1);
    }
    if (res == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return res;
  }

  private final class MeasureColumn extends AbstractMeasureColumn {
    private final int index;

    public MeasureColumn(int index, @NotNull Measure measure, @NotNull CallTreeOptions options) {
      super(measure, options);
      // The index must address an entry of measures, since update reads measures[index] and
      // row.values[index].
      if (index < 0) {
        Assertions.fail();
      }
      if (index >= measures.length) {
        Assertions.fail();
      }
      this.index = index;
    }

    @Override
    protected void update(@NotNull TreeRowData row) {
      Measure measure = measures[index];
      setValue(row.values[index], measure.getUnitDivisor());
      annotate(row, snapshot.getSession(), "");

      // Totals apply only without adjustTimes, and not to invocation counts or averages. A session
      // total of -1 falls back to the measure's value at frame 0. The total is set only when the
      // measure shows percentages, divided by its unit divisor.
      if (!adjustTimes && measure.getKind() != Measure.Kind.CPU_INVOCATION_COUNT &&
          measure.getKind() != Measure.Kind.AVERAGE) {
        long totalValue = measure.getSessionTotal(snapshot.getSession());
        if (totalValue == -1) {
          totalValue = measure.getValue(0);
        }
        if (measure.isPercentageShown()) {
          setTotal(totalValue / measure.getUnitDivisor());
        }
      }
    }
  }
}
