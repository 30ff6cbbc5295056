/*
 * Tracks which call-graph nodes have been marked for expansion under a given root, keeping one
 * lazily grown bit set per marker. The static entry points look up or create the marker for a root
 * through a MarkerRegistry. They walk the frame table from a method id, along neighbors or along
 * parents, and mark the nodes they reach into a MarkedNodes record that is pushed onto the
 * registry. A filtered ancestry, obtained fresh from the session on each call, decides which nodes
 * are candidates, and the measures decide which neighbors count as carrying data.
 */
package com.alvero.ae.calltree;

import com.alvero.ui.tree.TreeLimits;
import com.alvero.ui.MarkRules;
import com.alvero.ui.Adjacency;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.FrameTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.CallGraph;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;

public class CallMarker {
  /**
   * Bit set of marked ids; it is null until markerFor first runs, and it is replaced with a larger
   * copy when the frame count grows.
   */
  com.alvero.method.bits.Ancestry marks;

  public static boolean shouldMarkPath(
    @NotNull ProfilingSession session,
    @Nullable2 FinalizerInfo parent,
    int methodId,
    @NotNull Measure[] measures,
    @NotNull MarkerRegistry store) {
    // Returns true only when the id is valid, lies in the session's filtered ancestry, is not yet
    // marked for this root, and has at least one neighbor that both has a non-zero measure and is
    // in the filtered ancestry.
    if (!NodeId.isValid(methodId)) {
      return false;
    }

    CallGraph callGraph = session.getCallGraph();

    Ancestry other = session.newFilteredAncestry();
    FrameTable frameTable = callGraph.getFrameTable();
    return other.contains(methodId) && !isNodeMarked(store.findMarker(parent), methodId) && hasMatchingMarked(frameTable, measures, other, parent, methodId);
  }

  private static void markPath(boolean directionUp, @NotNull ProfilingSession session, @Nullable2 FinalizerInfo parent, int methodId, @NotNull Measure[] measures, @NotNull MarkerRegistry store) {
    CallMarker marker = store.getOrCreateMarker(parent);
    // A true directionUp selects collectDescendants, and false selects collectAncestors; either
    // way the newly marked ids are pushed as one record so they can be undone together.
    store.push(
      directionUp
      ? marker.collectDescendants(session, parent, methodId)
      : marker.collectAncestors(session, measures, parent, methodId)
    );
  }

  public MarkedNodes collectAncestors(@NotNull ProfilingSession session, @NotNull Measure[] measures, @Nullable2 FinalizerInfo parent, int methodId) {
    CallGraph callGraph = session.getCallGraph();
    FrameTable frameTable = callGraph.getFrameTable();
    Ancestry marks = markerFor(callGraph);
    MarkedNodes result = new MarkedNodes(parent);
    result.markNode(marks, methodId);

    // Follows a chain one neighbor at a time, continuing only while exactly one neighbor has a
    // non-zero measure and that frame is enabled; the start node takes one level, so at most
    // MAX_DEPTH nodes are marked.
    int id = findUniqueMatch(frameTable, measures, parent, methodId);
    for (int i = 0; i < TreeLimits.MAX_DEPTH - 1 && NodeId.isValid(id) && frameTable.getFrameInfo(id).isEnabled(); i++, id = findUniqueMatch(frameTable, measures, parent, id)) {
      result.markNode(marks, id);
    }
    return result;
  }

  public MarkedNodes collectDescendants(@NotNull ProfilingSession session, @Nullable2 FinalizerInfo root, int methodId) {
    Ancestry marks = markerFor(session.getCallGraph());
    MarkedNodes paths = new MarkedNodes(root);
    paths.markNode(marks, methodId);
    // The start node uses one level, so the recursion visits up to MAX_DEPTH - 1 further levels.
    collectRecursive(session.getCallGraph().getFrameTable(), marks, paths, methodId, TreeLimits.MAX_DEPTH - 1);
    return paths;
  }

  private static void collectRecursive(@NotNull FrameTable frameTable,
                                       @NotNull Ancestry marks, @NotNull MarkedNodes paths,
                                       int methodId, int levels) {
    int[] ids = Adjacency.neighbors(methodId, frameTable, null);
    for (int id : ids) {
      if (NodeId.isValid(id)) {
        // Disabled frames are not marked, but their neighbors are still visited while levels
        // remain.
        if (frameTable.getFrameInfo(id).isEnabled()) {
          paths.markNode(marks, id);
        }
        if (levels > 0) {
          collectRecursive(frameTable, marks, paths, id, levels - 1);
        }
      }
    }
  }

  public static int countMarkedDepth(@NotNull ProfilingSession session, @Nullable2 FinalizerInfo parent, int methodId, @NotNull MarkerRegistry store) {
    if (!NodeId.isValid(methodId)) {
      return 0;
    }

    CallGraph callGraph = session.getCallGraph();

    Ancestry other = session.newFilteredAncestry();

    // A method that is itself in the filtered ancestry has depth 0.
    if (other.contains(methodId)) {
      return 0;
    }

    // Starting at -1 leaves one matching parent out of the count: two matching parents above the
    // method give 1, and none gives -1.
    int i = -1;
    CallMarker marker = store.findMarker(parent);
    FrameTable frameTable = callGraph.getFrameTable();
    for (
      int parentId = frameTable.parentOf(methodId);
      NodeId.isValid(parentId) && MarkRules.matches(other, marker, parentId);
      parentId = frameTable.parentOf(parentId)
    ) {
      i++;
    }
    return i;
  }

  public static void markSubtree(@NotNull ProfilingSession session, @Nullable2 FinalizerInfo parent, int methodId, @NotNull MarkerRegistry store) {
    CallMarker marker = store.getOrCreateMarker(parent);

    CallGraph callGraph = session.getCallGraph();
    Ancestry marks = marker.markerFor(callGraph);
    MarkedNodes ids = new MarkedNodes(parent);
    Ancestry ancestry = session.newFilteredAncestry();

    FrameTable frameTable = callGraph.getFrameTable();
    // Marks each parent upward while it matches the ancestry rule, stopping at the first id that
    // is invalid or does not match; the method itself is not marked.
    for (
      int parentId = frameTable.parentOf(methodId);
      NodeId.isValid(parentId) && MarkRules.matchesAncestry(ancestry, marks, parentId);
      parentId = frameTable.parentOf(parentId)
    ) {
      ids.markNode(marks, parentId);
    }
    store.push(ids);
  }

  // Grows the mark set to the current frame count, keeping existing marks
  @NotNull private Ancestry markerFor(@NotNull CallGraph callGraph) {
    Ancestry marks = this.marks;
    if (marks == null || marks.getCapacity() < callGraph.getFrameCount()) {
      final Ancestry result = callGraph.newAncestry();
      if (marks != null) {
        int oldCapacity = marks.getCapacity();
        // Copying starts at 1, so id 0 is never carried over.
        for (int i = 1; i < oldCapacity; i++) {
          if (marks.contains(i)) {
            result.mark(i);
          }
        }
      }
      marks = result;
      this.marks = marks;
    }
    return marks;
  }

  // Returns the only neighbor with a non-zero value, or 0 if there is none or more than one
  private static int findUniqueMatch(@NotNull FrameTable frameTable, @NotNull Measure[] measures, @Nullable2 FinalizerInfo rootNodeInfo, int id) {
    int[] ids = Adjacency.neighbors(id, frameTable, null);
    int parent = 0;
    // Example: for neighbors 4, 7 and 9 where only 7 is non-zero, the result is 7; if both 4 and 7
    // are non-zero, the second hit returns 0 at once.
    for (int id2 : ids) {
      if (NonZeroChecker.hasNonZeroValue(rootNodeInfo, id2, measures)) {
        if (parent != 0) {
          return 0;
        }
        parent = id2;
      }
    }
    return parent;
  }

  private static boolean hasMatchingMarked(@NotNull FrameTable frameTable,
                                           @NotNull Measure[] measures,
                                           @NotNull Ancestry marks,
                                           @Nullable2 FinalizerInfo rootNodeInfo, int id) {
    int[] ids = Adjacency.neighbors(id, frameTable, null);
    for (int id2 : ids) {
      if (NonZeroChecker.hasNonZeroValue(rootNodeInfo, id2, measures) && marks.contains(id2)) {
        return true;
      }
    }
    return false;
  }

  private boolean isMarked(int methodId) {
    return marks != null && marks.contains(methodId);
  }

  public static boolean isNodeMarked(@Nullable2 CallMarker marker, int methodId) {
    // A null marker means nothing has been marked for that root yet, so the answer is false.
    return marker != null && marker.isMarked(methodId);
  }
}
