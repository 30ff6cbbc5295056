/*
 * Builds a reverse call tree over a selection of frames. Each selected frame becomes a top-level
 * SourcePoint keyed by its method and line, and its caller chain is then walked upward, adding the
 * frame's per-column values to each node on that path. Subclasses supply those values through
 * measureValue. setSelection rebuilds the whole tree, while getRoots and getChildren wrap nodes in
 * TreeRowData for the table, and getRoots also recomputes the column totals that ThresholdColumn
 * reads. markSubtree repeats the same walk over the visible frames to collect the frames whose
 * path reaches a given node.
 */
package com.alvero.ae.calltree;

import a.a.ab;
import a.a.bf;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.method.AddressUtils;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.model.sets.AncestryUtils;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.help.AbstractMeasureColumn;
import com.alvero.help.CallTreeOptions;
import com.alvero.ui.FramePathWalker;
import com.alvero.help.Scope;
import com.alvero.ui.tree.ColumnBuilder;

import java.util.ArrayList;
import java.util.Arrays;

abstract class TreeAggregator extends AbstractTreeModel {
  @NotNull
  private final AppResources context;
  @NotNull
  private final AppModel snapshot;
  /**
   * Holds one Measure per value column, and index i here matches values[i] in every SourcePoint,
   * totals[i], and table column i + 1.
   */
  private final Measure[] columns;
  /**
   * Per-column sums of the top-level nodes' values, refilled on every getRoots call and read by
   * ThresholdColumn.update.
   */
  private final long[] totals;
  private bf<SourcePoint> nodeMap;
  /**
   * Copy of the frames kept by buildTree, after AllocationMarker.unmarkShadowed has run on it;
   * only frames in this set add values to the tree, and markSubtree scans only these.
   */
  private Ancestry visible;
  /**
   * The set last passed to setSelection, which is the source that buildTree filters.
   */
  private Ancestry selection;

  public TreeAggregator(@NotNull AppResources context, @NotNull AppModel snapshot, Ancestry selection, @NotNull Measure[] columns, boolean filter, @NotNull Scope scope) {
    super(filter ? new NodeFilter(columns) : null);
    if (context == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (columns == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    if (scope == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }
    Assertions.checkNotNullElements(columns);
    this.context = context;
    this.snapshot = snapshot;
    this.totals = new long[columns.length];
    // Must be assigned before the column loop below, because each ThresholdColumn constructor
    // reads columns[columnIndex] from this outer instance.
    this.columns = columns;

    CallTreeOptions options = CallTreeOptions.forScope(scope);

    addColumn(new ColumnBuilder<TreeRowData>("Reverse Call Tree", new NodeComparator(snapshot), new CallNodeRenderer(context, snapshot, CallNodeRenderer.RenderMode.BACK_CALL, options)));

    // Ends as the index of the last default measure, or 0 when no measure is default; for example,
    // defaults at indexes 0 and 2 give 2, and the table then sorts by column 3.
    int sortColumn = 0;
    for (int i = 0; i < columns.length; i++) {
      Measure measure = columns[i];
      addColumn(ColumnBuilder
                  .create(measure.getName())
                  .withWidth(measure.getWidth())
                  .value(new ThresholdColumn(measure, i, options))
                  .comparator(new ValueComparator(i))
                  .visible(measure.isDefault()));
      if (measure.isDefault()) {
        sortColumn = i;
      }
    }

    // column 0 is the tree itself, measure columns follow
    setSortColumn(getColumns().getColumn(1 + sortColumn));
    // Called last because buildTree reads columns and snapshot, so every field above must already
    // be set.
    setSelection(selection);
  }

  void setSelection(@NotNull Ancestry selection) {
    if (selection == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The selection is sealed before it is stored, and the tree is rebuilt from it at once.
    selection.seal();

    this.selection = selection;
    buildTree();
  }

  private void buildTree() {
    // Every rebuild starts from an empty map, so nodes from the previous selection are dropped
    // rather than merged.
    this.nodeMap = new bf<SourcePoint>();
    ProfilingSession session = snapshot.getSession();
    FrameTable frameTable = session.getFrameTable();

    // Scratch buffer reused for each frame, so measureValue is called only once per column per
    // aggregated frame.
    long[] frameCosts = new long[columns.length];

    // This local selection shadows the field and holds only the filtered subset.
    // Try-with-resources closes it when the build ends, which is why visible keeps a copy instead
    // of the set itself.
    try (Ancestry selection = session.newAncestry()) {
      // keep only frames with a non-zero value in at least one column
      BitSetIterator iterator = this.selection.iterator();
      while (iterator.hasNext()) {
        int frameId = iterator.next();
        for (Measure column : columns) {
          if (measureValue(column, frameId) != 0) {
            selection.mark(frameId);
            break;
          }
        }
      }

      // The previous visible set is passed to AncestryUtils.close before a new copy replaces it.
      AncestryUtils.close(visible);
      visible = selection.copy();
      AllocationMarker.unmarkShadowed(frameTable, visible);

      // Serves as the scope argument to FramePathWalker.nextFrame, the same way markSubtree uses
      // it.
      Ancestry scope = session.newFilteredAncestry();
      iterator = selection.iterator();
      while (iterator.hasNext()) {
        int frameId = iterator.next();
        ab ancestry = frameTable.getAncestors(frameId);
        int leaf = session.getCallFrame(frameId);

        MethodInfo nodeMethod = session.getFrameMethod(leaf);
        int nodeLine = ancestry.cP(leaf);

        // top-level nodes are keyed by method and line
        SourcePoint currentNode;
        // Frames that share a method and line merge into one top-level node.
        long nodeKey = AddressUtils.pack(nodeMethod.getMethodId(), nodeLine);
        SourcePoint point = nodeMap.cZ(nodeKey);
        // A frame not in visible still creates its top-level node if none exists yet, and it only
        // sets expanded and adds no values.
        if (point == null) {
          point = new SourcePoint(nodeMethod, nodeLine, new long[columns.length], null, nodeMap.size());
          nodeMap.b(nodeKey, point);
          currentNode = point;
          if (!visible.contains(frameId)) {
            point.expanded = true;
            continue;
          }
        } else if (!visible.contains(frameId)) {
          point.expanded = true;
          continue;
        } else {
          currentNode = point;
        }

        // Values are read once per frame and then added to the top-level node and to every caller
        // node on that frame's path, so each node holds the sum over all frames whose reversed
        // path passes through it. For example, two frames at one method and line, with values 3
        // and 4 and callers A and B, give a top node of 7 with children A at 3 and B at 4.
        for (int i = 0; i < columns.length; i++) {
          frameCosts[i] = measureValue(columns[i], frameId);
        }

        for (int i = 0; i < columns.length; i++) {
          currentNode.values[i] += frameCosts[i];
        }

        // walk up the callers, adding the frame's values along the reversed path
        int frame = FramePathWalker.nextFrame(leaf, scope, frameTable);
        // A frame of 0 ends the walk. Each step looks for an existing child with the same
        // MethodInfo object, compared by identity, and the same line, and creates that child if
        // none matches.
        while (frame != 0) {
          ArrayList<SourcePoint> children = currentNode.getOrCreateChildren();

          int line = ancestry.cP(frame);
          MethodInfo method = session.getFrameMethod(frame);
          SourcePoint child = null;
          for (SourcePoint node : children) {
            if (node.method == method && node.line == line) {
              child = node;
              break;
            }
          }
          if (child == null) {
            // A new child receives the top-level node point as a constructor argument and links to
            // currentNode, its direct parent in the tree; getPath follows these links.
            child = new SourcePoint(session.getFrameMethod(frame), line, new long[columns.length], point, point.depth);
            children.add(child);
            child.linked = currentNode;
          }

          for (int i = 0; i < columns.length; i++) {
            child.values[i] += frameCosts[i];
          }

          currentNode = child;
          frame = FramePathWalker.nextFrame(frame, scope, frameTable);
        }
      }
    }
  }

  /**
   * Returns the value of one frame in one column; buildTree treats 0 as no contribution and drops
   * any frame that is 0 in every column.
   */
  protected abstract long measureValue(Measure column, int frameId);

  /**
   * Adds to ancestry every visible frame whose reversed path, rebuilt exactly as buildTree builds
   * it, reaches point. A frame whose top-level node is not the same object as point.getParent() is
   * skipped before any walk begins.
   */
  void markSubtree(@NotNull SourcePoint point, @NotNull Ancestry ancestry) {
    if (point == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (ancestry == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    ProfilingSession session = snapshot.getSession();
    FrameTable frameTable = session.getFrameTable();
    Ancestry scope = session.newFilteredAncestry();

    BitSetIterator it = visible.iterator();
    while (it.hasNext()) {
      int frameId = it.next();
      ab stackTrace = frameTable.getAncestors(frameId);
      int leaf = session.getCallFrame(frameId);

      MethodInfo nodeMethod = session.getFrameMethod(leaf);
      int nodeLine = stackTrace.cP(leaf);

      SourcePoint currentNode;
      long nodeKey = AddressUtils.pack(nodeMethod.getMethodId(), nodeLine);
      SourcePoint topNode = nodeMap.cZ(nodeKey);
      if (topNode == point.getParent()) {
        currentNode = topNode;
      } else {
        continue;
      }

      // A frame whose top-level node is point itself is marked without walking its callers.
      if (currentNode == point) {
        ancestry.mark(frameId);
        continue;
      }

      int pathFrameId = FramePathWalker.nextFrame(leaf, scope, frameTable);
      while (pathFrameId != 0) {
        ArrayList<SourcePoint> children = currentNode.getOrCreateChildren();

        int line = stackTrace.cP(pathFrameId);
        MethodInfo method = session.getFrameMethod(pathFrameId);
        SourcePoint matchingChild = null;
        for (SourcePoint node : children) {
          if (node.method == method && node.line == line) {
            matchingChild = node;
            break;
          }
        }
        // The walk stops at the first step that has no matching child, so only frames whose path
        // continues all the way to point get marked.
        if (matchingChild == null) {
          break;
        }

        if (matchingChild == point) {
          ancestry.mark(frameId);
          break;
        }

        currentNode = matchingChild;
        pathFrameId = FramePathWalker.nextFrame(pathFrameId, scope, frameTable);
      }
    }
  }

  @NotNull
  protected TreeRowData[] getRoots() {
    int count = nodeMap.size();
    TreeRowData[] nodes = new TreeRowData[count];

    // Totals are zeroed and re-summed from every top-level node on each call; for example, roots
    // with values [3, 5] and [4, 1] give totals [7, 6].
    Arrays.fill(totals, 0);
    int i = 0;
    Object[] objects = nodeMap.axm();
    for (Object object : objects) {
      SourcePoint node = (SourcePoint) object;
      nodes[i++] = new TreeRowData(node);
      for (int j = 0; j < totals.length; j++) {
        totals[j] += node.values[j];
      }
    }
    if (nodes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return nodes;
  }

  @NotNull
  protected TreeRowData[] getChildren(@NotNull TreeRowData elementNode) {
    if (elementNode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    ArrayList<SourcePoint> parentChildren = ((SourcePoint) elementNode.data).getChildren();
    TreeRowData[] elementNodeChildren;
    // Childless nodes share NO_ROWS; otherwise each call wraps every child in a new TreeRowData,
    // in insertion order.
    if (parentChildren == null || parentChildren.isEmpty()) {
      elementNodeChildren = TreeRowData.NO_ROWS;
      if (elementNodeChildren != null) {
        return elementNodeChildren;
      }
    } else {
      elementNodeChildren = new TreeRowData[parentChildren.size()];
      for (int i = 0; i < elementNodeChildren.length; i++) {
        elementNodeChildren[i] = new TreeRowData(parentChildren.get(i));
      }
      if (elementNodeChildren != null) {
        return elementNodeChildren;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  public Object getPath(@NotNull TreeRowData path) {
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Collects methods from this node upward through linked until linked is null, so the list
    // starts with this node's own method.
    if (path.data instanceof SourcePoint) {
      ArrayList<MethodInfo> methodInfos = new ArrayList<MethodInfo>();
      SourcePoint node = (SourcePoint) path.data;
      while (node != null) {
        methodInfos.add(node.method);
        node = node.linked;
      }
      if (methodInfos != null) {
        return methodInfos;
      }
    } else {
      // Rows whose data is not a SourcePoint take their path from the superclass.
      Object nodes = super.getPathNodes(path);
      if (nodes != null) {
        return nodes;
      }
    }

    throw new IllegalStateException("Method must not return null");
  }

  @Override
  @NotNull
  public Object getPathNodes(@NotNull Object node) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Object result = getPath((TreeRowData) node);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @Override
  @NotNull
  protected Object[] getChildNodes(@NotNull Object parent) {
    if (parent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    TreeRowData[] result = getChildren((TreeRowData) parent);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @Override
  @NotNull
  protected Object[] getRootNodes() {
    TreeRowData[] result = getRoots();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }


  /**
   * A value column bound to one Measure and to that Measure's index in the outer columns array.
   */
  private final class ThresholdColumn extends AbstractMeasureColumn {
    @NotNull
    private final Measure column;
    private final int columnIndex;

    public ThresholdColumn(@NotNull Measure column, int columnIndex, @NotNull CallTreeOptions options) {
      super(column, options);
      if (column == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (options == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }

      // Checks that the index passed in points to this same measure in the outer columns array.
      if (columns[columnIndex] != column) {
        Assertions.fail();
      }

      this.column = column;
      this.columnIndex = columnIndex;
    }

    @Override
    protected void update(@NotNull TreeRowData row) {
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // Only rows whose node reports isRoot(), or whose unwrapped node has more than one child,
      // get a value and total here; nothing is set for any other row.
      if (((SourcePoint) row.data).isRoot() || hasMultipleParents(row)) {
        // Both the row value and the total use this divisor, and the total uses integer division,
        // so 2500 with a divisor of 1000 gives 2.
        long unit = column.getUnitDivisor();
        setValue(row.values[columnIndex], unit);
        annotate(row, snapshot.getSession(), "\u2265 ");
        // Average measures get no total set.
        if (column.getKind() != Measure.Kind.AVERAGE) {
          setTotal(totals[columnIndex] / unit);
        }
      }
    }

    /**
     * Returns true when the tree model lists more than one child for the row's unwrapped node, and
     * false if unwrapping or listing the children throws.
     */
    private boolean hasMultipleParents(@NotNull TreeRowData row) {
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      try {
        TreeRowData node = TreeAggregator.this.unwrap(row);

        Object[] children = TreeAggregator.this.childrenOf(node);
        return children.length > 1;
      } catch (Exception e) {
        return false;
      }
    }
  }
}
