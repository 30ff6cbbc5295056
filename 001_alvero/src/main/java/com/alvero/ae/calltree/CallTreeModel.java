/*
 * Builds the call tree rows on demand from the session's frame table. getRootNodes gives one
 * merged root or one row per thread with a non-zero measure. getChildNodes walks a frame's
 * children, dropping all-zero rows and lifting the children of hidden filtered calls into their
 * place. Each row holds one value per measure, in column order. The filtered ancestry is built
 * lazily and dropped on every update, and the registry's marker for the row's thread decides which
 * filtered calls stay open.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.help.AbstractMeasureColumn;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.Scope;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.method.WeightCalculator;
import com.alvero.method.bits.Ancestry;
import com.alvero.ui.tree.ColumnBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The call tree of a session's frames, all threads merged under "<All threads>" or one subtree per
 * thread. A chain of filtered calls shows only its first call until expanded through the registry's
 * markers; the rows below then tell how many calls they hide.
 */
public class CallTreeModel extends AbstractTreeModel {
  @NotNull private final AppModel model;
  private final boolean merged;
  /**
   * Index i is values[i] of every row and column i + 1 of the table.
   */
  @NotNull final Measure[] measures;
  @NotNull private MarkerRegistry registry = new MarkerRegistry();
  @Nullable private ProfilingSession session;
  /**
   * Built by isHidden on first use and reset by update, so a new session never reads the old set.
   */
  @Nullable private Ancestry filtered;

  public CallTreeModel(@NotNull AppResources resources, @NotNull AppModel model, boolean merged,
                       @NotNull Measure[] measures, boolean hideEmptyRows, @NotNull Scope scope) {
    // With hideEmptyRows a NodeFilter over the measures becomes the base sorter; otherwise there
    // is none.
    super(hideEmptyRows ? new NodeFilter(measures) : null);
    // Must hold at least one measure: the renderer weighs by measures[0], and column 1 is sorted
    // on.
    Assertions.assertNotEmpty(measures);
    this.model = model;
    this.merged = merged;
    this.measures = measures;

    CallTreeOptions options = CallTreeOptions.forScope(scope);
    CallNodeRenderer renderer = new CallNodeRenderer(resources, model, CallNodeRenderer.RenderMode.DIRECT_CALL,
      new WeightCalculator(model, measures[0], "", ""), options);
    renderer.setFilter(this);
    addColumn(new ColumnBuilder<>("Call Tree", new NodeComparator(model), renderer));
    for (int i = 0; i < measures.length; i++) {
      Measure measure = measures[i];
      addColumn(ColumnBuilder.<TreeRowData>create(measure.getName())
        .description(measure.getDescription())
        .withWidth(measure.getWidth())
        .value(new MeasureColumn(i, options))
        .comparator(new ValueComparator(i))
        .visible(measure.isDefault()));
    }
    // Column 0 is the call tree, so this sorts by the first measure.
    setSortColumn(getColumns().getColumn(1));
  }

  /**
   * Shows the session; the tables showing the model reload when told.
   */
  public void update(@NotNull ProfilingSession session) {
    this.session = session;
    filtered = null;
    reload();
  }

  /**
   * The session shown; null before the first update.
   */
  @Nullable
  public ProfilingSession getSession() {
    return session;
  }

  @NotNull
  public AppModel getModel() {
    return model;
  }

  /**
   * The markers of the expanded filtered calls and their undo.
   */
  @NotNull
  public MarkerRegistry getRegistry() {
    return registry;
  }

  public void setRegistry(@NotNull MarkerRegistry registry) {
    this.registry = registry;
  }

  /**
   * The row's thread and frame (0 for a thread's row), which name the row again after a reload.
   */
  @NotNull
  @Override
  public Object getKey(@NotNull TreeRowData row) {
    // A merged row has no owner and takes -1 in place of a thread id, so the merged root keys as
    // (-1, 0).
    return List.of(row.owner != null ? row.owner.id : -1, row.data instanceof NodeId id ? id.getId() : 0);
  }

  @NotNull
  @Override
  protected Object[] getRootNodes() {
    ProfilingSession session = this.session;
    if (session == null) {
      return TreeRowData.NO_ROWS;
    }
    if (merged) {
      // The merged root stands for frame 0, with each measure's session-wide value.
      return new TreeRowData[]{new TreeRowData(null, new NodeId(0), valuesOf(session, null, 0))};
    }
    ArrayList<TreeRowData> rows = new ArrayList<>();
    for (FinalizerInfo thread : session.getFinalizers().getAll()) {
      long[] values = valuesOf(session, thread, 0);
      if (hasValue(values)) {
        rows.add(new TreeRowData(thread, values));
      }
    }
    return rows.toArray(TreeRowData.NO_ROWS);
  }

  @NotNull
  @Override
  protected Object[] getChildNodes(@NotNull Object node) {
    ProfilingSession session = this.session;
    TreeRowData row = (TreeRowData) node;
    if (session == null) {
      return TreeRowData.NO_ROWS;
    }
    int frame;
    // A frame row continues from its own frame and a thread row from frame 0; other data has no
    // children.
    if (row.data instanceof NodeId id) {
      frame = id.getId();
    } else if (row.data instanceof FinalizerInfo) {
      frame = 0;
    } else {
      return TreeRowData.NO_ROWS;
    }
    ArrayList<TreeRowData> rows = new ArrayList<>();
    addVisibleChildren(session, row.owner, frame, rows);
    return rows.toArray(TreeRowData.NO_ROWS);
  }

  /**
   * Appends the visible children of frame in sibling order, with the same thread's values. A child
   * whose measures are all zero is skipped together with its subtree. A hidden child is replaced
   * by its own visible children, recursively, so a chain of hidden calls collapses onto the rows
   * below it.
   */
  private void addVisibleChildren(@NotNull ProfilingSession session, @Nullable FinalizerInfo owner, int frame,
                                  @NotNull ArrayList<TreeRowData> rows) {
    FrameTable frames = session.getFrameTable();
    CallMarker marker = registry.findMarker(owner);
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      long[] values = valuesOf(session, owner, child);
      if (!hasValue(values)) {
        continue;
      }
      if (isHidden(session, marker, frame, child)) {
        addVisibleChildren(session, owner, child, rows);
      } else {
        rows.add(new TreeRowData(owner, new NodeId(child), values));
      }
    }
  }

  /**
   * A filtered call made from a filtered call stays hidden until a marker expands it.
   */
  private boolean isHidden(@NotNull ProfilingSession session, @Nullable CallMarker marker, int parent, int frame) {
    Ancestry filtered = this.filtered;
    if (filtered == null) {
      filtered = session.newFilteredAncestry();
      this.filtered = filtered;
    }
    // parent > 0 keeps calls made straight from frame 0 visible. Example: in 0 → 5 → 7 → 9 with 5,
    // 7 and 9 filtered and no marker, 5 shows, 7 and 9 are hidden, and the children of 9 appear
    // under 5.
    return parent > 0 && filtered.contains(parent) && filtered.contains(frame) && !CallMarker.isNodeMarked(marker, frame);
  }

  @NotNull
  private long[] valuesOf(@NotNull ProfilingSession session, @Nullable FinalizerInfo thread, int frame) {
    long[] values = new long[measures.length];
    for (int i = 0; i < measures.length; i++) {
      values[i] = thread == null
                  ? measures[i].getValueForSession(session, frame)
                  : measures[i].getValueForNodeInSession(session, thread, frame);
    }
    return values;
  }

  private static boolean hasValue(@NotNull long[] values) {
    for (long value : values) {
      if (value != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * A measure's cell: the row's value with its share of the value of the row's thread, or of all
   * threads.
   */
  private final class MeasureColumn extends AbstractMeasureColumn {
    private final int index;

    MeasureColumn(int index, @NotNull CallTreeOptions options) {
      super(measures[index], options);
      this.index = index;
    }

    @Override
    protected void update(@NotNull TreeRowData row) {
      ProfilingSession session = CallTreeModel.this.session;
      long unit = measure.getUnitDivisor();
      setValue(row.values[index], unit);
      // With no session only the value is set, and averages get no total. The total is the frame 0
      // value of the row's thread, or of the session for a merged row. It is divided here by a
      // unit divisor above 1, while setValue gets the raw value; a divisor of 1000 turns 5000000
      // into 5000.
      if (session != null && measure.getKind() != Measure.Kind.AVERAGE) {
        long total = row.owner == null
                     ? measure.getValueForSession(session, 0)
                     : measure.getValueForNodeInSession(session, row.owner, 0);
        setTotal(unit > 1 ? total / unit : total);
      }
    }
  }
}
