/*
 * Static helpers that mark, unmark, select and find call-tree rows by the pair of marker owner and
 * method id. Every public helper ignores rows whose data is not a MethodRef with a valid id, which
 * getMethodRef filters out. Mark changes are recorded by pushing node sets onto the model's
 * MarkerRegistry. The select and deselect helpers first reload the table and then look the row up
 * again in the reloaded model.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.MethodRef;
import com.alvero.method.ProfilingSession;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.treetable.TreeWalker;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.util.ResultHolder;

public class CallMarks {

  public static void markNode(@NotNull TreeTable<?> _treeTable, @Nullable FinalizerInfo markerOwner, int methodId) {
    // The raw type lets select accept a TreeRowData whatever the wildcard stands for.
    TreeTable treeTable = _treeTable;

    // The reload comes before the lookup, so the row is searched for among the current nodes.
    treeTable.reload();

    TreeRowData node = findNode(markerOwner, methodId, treeTable.getTreeModel());
    if (node != null) {
      treeTable.select(node);
      ClipboardUtil.update(treeTable);
    }
  }

  @Nullable
  private static <T extends TreeNode2> TreeRowData findNode(
    @Nullable FinalizerInfo markerOwner, int methodId, @NotNull TreeModelBase<T> model)
  {
    // Holds the first match; it stays empty, and the method returns null, when no row matches.
    ResultHolder<TreeRowData> result = new ResultHolder<>();
    new TreeWalker<T>(model) {
      @Override
      protected boolean visit(@NotNull T node) {
        if (node instanceof TreeRowData) {
          TreeRowData row = (TreeRowData) node;
          // Owners are compared by reference, and a null owner matches only null.
          if (row.owner != markerOwner) {
            return true;
          }
          Object data = row.data;
          if (!(data instanceof MethodRef)) {
            return true;
          }
          MethodRef methodRef = (MethodRef) data;
          if (methodRef.getMethodId() == methodId) {
            result.set(row);
            // False is returned only here, after the match is stored; every other node returns
            // true.
            return false;
          }
        }
        return true;
      }
    }.walk();

    return result.get();
  }

  private static void unmarkNode(@NotNull TreeTable<?> _treeTable, @Nullable FinalizerInfo markerOwner, int methodId) {
    TreeTable treeTable = _treeTable;

    treeTable.reload();

    TreeRowData node = findNode(markerOwner, methodId, treeTable.getTreeModel());
    if (node != null) {
      treeTable.deselect(node);
      ClipboardUtil.update(treeTable);
    }
  }

  public static boolean isMarked(@NotNull CallTreeModel context, @NotNull TreeRowData row) {
    // A row counts as marked when its own path is marked or when at least one mark is counted
    // under it.
    return isMarkedOn(context, row) || countMarks(context, row) > 0;
  }

  public static boolean isMarkedOn(@NotNull CallTreeModel context, @NotNull TreeRowData row) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return false;
    }

    Measure[] measures = context.measures;
    MarkerRegistry registry = context.getRegistry();
    AppModel appModel = context.getModel();
    ProfilingSession session = appModel.getSession();
    // The measures, the registry and the session all come from the model, so the answer follows
    // the model's current state.
    return CallMarker.shouldMarkPath(session, row.owner, methodRef.getMethodId(), measures, registry);
  }

  public static void setMarked(boolean marked, @NotNull CallTreeModel context, @NotNull TreeRowData row) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return;
    }

    AppModel appModel = context.getModel();
    ProfilingSession session = appModel.getSession();
    applyMark(marked, session, row.owner, methodRef.getMethodId(), context.measures, context.getRegistry());
  }

  private static void applyMark(boolean marked, @NotNull ProfilingSession session, @Nullable FinalizerInfo markerOwner,
                                int methodId, final @NotNull Measure[] measures, @NotNull MarkerRegistry registry)
  {
    CallMarker marker = registry.getOrCreateMarker(markerOwner);
    // Marking pushes the node set collected from descendants, and unmarking pushes the set
    // collected from ancestors; both use the owner's marker, created if missing, and take effect
    // only when the registry applies the pushed entry.
    registry.push(marked ? marker.collectDescendants(session, markerOwner, methodId) : marker.collectAncestors(session, measures, markerOwner, methodId));
  }

  public static void markNodeAndClear(@NotNull CallTreeModel context, @NotNull TreeRowData row, @NotNull TreeTable<?> treeTable) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return;
    }

    // The row's mark is cleared before the table is reloaded and the row selected.
    setMarked(false, context, row);

    markNode(treeTable, row.owner, methodRef.getMethodId());
  }

  /**
   * Expands the filtered calls of the row: the collapsed ones below a filtered call, or else the
   * ones hidden above the row.
   */
  public static void expand(@NotNull CallTreeModel context, @NotNull TreeRowData row, @NotNull TreeTable<?> treeTable) {
    // A row marked on its own path is cleared and selected; any other row has its subtree unmarked
    // and is deselected.
    if (isMarkedOn(context, row)) {
      markNodeAndClear(context, row, treeTable);
    } else {
      unmarkSubtree(context, row, treeTable);
    }
  }

  public static int countMarks(@NotNull CallTreeModel context, @NotNull TreeRowData row) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      // Rows without a valid method count as having no marks.
      return 0;
    }

    MarkerRegistry registry = context.getRegistry();

    AppModel appModel = context.getModel();
    ProfilingSession session = appModel.getSession();

    return CallMarker.countMarkedDepth(session, row.owner, methodRef.getMethodId(), registry);
  }

  public static void unmarkAll(@NotNull CallTreeModel context, @NotNull TreeRowData row) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return;
    }

    AppModel appModel = context.getModel();
    ProfilingSession session = appModel.getSession();

    // Delegates to CallMarker.markSubtree for this owner and method id.
    CallMarker.markSubtree(session, row.owner, methodRef.getMethodId(), context.getRegistry());
  }

  public static void unmarkSubtree(@NotNull CallTreeModel context, @NotNull TreeRowData row, @NotNull TreeTable<?> treeTable) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return;
    }

    unmarkAll(context, row);

    unmarkNode(treeTable, row.owner, methodRef.getMethodId());
  }

  @Nullable
  public static TreeRowData findRow(@NotNull CallTreeModel context, @NotNull TreeRowData row) {
    MethodRef methodRef = getMethodRef(row);
    if (methodRef == null) {
      return null;
    }

    // Searches the context model itself, so the result is that model's row for the same owner and
    // method, which need not be the row passed in.
    return findNode(row.owner, methodRef.getMethodId(), context);
  }

  @Nullable
  private static MethodRef getMethodRef(@NotNull TreeRowData row) {
    Object data = row.data;
    if (!(data instanceof MethodRef)) {
      return null;
    }
    MethodRef methodRef = (MethodRef) data;
    // A method ref with an invalid id is treated like a row without one.
    if (!MethodRef.isValid(methodRef.getMethodId())) {
      return null;
    }
    return methodRef;
  }
}
