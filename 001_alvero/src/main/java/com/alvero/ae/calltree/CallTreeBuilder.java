/*
 * Builds a merged call tree below each of several root methods, one level at a time. Under a
 * single node, callee frames of the same method are summed into one SourcePoint. For each root,
 * the constructor takes the frames AllocationMarker.collectAllocations returns and sums their
 * measures into the root node. Those frames become the root's first pending frontier. getChildren
 * expands a root's whole frontier at once and caches the children per node, so later requests are
 * lookups. markMatchingPaths is a separate static walk that marks the frames along a method path
 * and the objects reachable from them.
 */
package com.alvero.ae.calltree;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameLineCache;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.method.WeightCalculator;
import com.alvero.method.cpu.InvocationCountColumn;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class CallTreeBuilder {
  private final Measure @NotNull [] measures;

  private final AppModel session;   // merged call tree is built for a given session

  private final MethodInfo @NotNull [] rootMethods;

  private final SourcePoint @NotNull [] rootNodes;

  /**
   * Per root index, the nodes whose children are not built yet, each with the frame ids merged
   * into it. Every expansion replaces the whole list.
   */
  private final List<PendingNode> @NotNull [] pendingNodes;

  /**
   * Per root index, the children already built for each node. A node with no pending frames maps
   * to an empty list, which the model shows as a leaf.
   */
  private final HashMap<SourcePoint, ArrayList<SourcePoint>> @NotNull [] childCache;

  /**
   * Per root index, the root's frames minus those that unmarkShadowed removes. A frame outside
   * this set adds only weight and invocation counts, and the upward recursion scan stops at it.
   */
  private final Ancestry @NotNull [] stopSets;

  /**
   * Pairs a built node with the frame ids whose callee lines have not been read yet.
   */
  private static final class PendingNode {
    final @NotNull SourcePoint node;

    final @NotNull ArrayList<NodeId> entries;

    public PendingNode(@NotNull SourcePoint node, @NotNull ArrayList<NodeId> entries) {
      this.node = node;
      this.entries = entries;
    }
  }

  public CallTreeBuilder(
      final @NotNull AppModel session,
      final Measure @NotNull [] measures,
      @Nullable Ancestry exclude,
      MethodInfo @NotNull [] rootMethods) {
    this.rootMethods = rootMethods;
    rootNodes = new SourcePoint[rootMethods.length];
    pendingNodes = new List[rootMethods.length];
    childCache = new HashMap[rootMethods.length];
    stopSets = new Ancestry[rootMethods.length];
    this.session = session;
    this.measures = measures;
    CallGraph graph = session.getSession().getCallGraph();
    for (int i = 0; i < rootMethods.length; i++) {
      MethodInfo rootMethod = rootMethods[i];
      final Ancestry allocs = AllocationMarker.collectAllocations(graph, rootMethod);
      // Excluded frames are dropped before the stop set is copied, so they add to no value and
      // start no child.
      if (exclude != null) allocs.unmarkAll(exclude);
      final Ancestry stopSet = graph.newAncestry();
      stopSet.markAll(allocs);
      // The stop set starts equal to allocs, so a frame counts as nested only if unmarkShadowed
      // removes it.
      AllocationMarker.unmarkShadowed(graph.getFrameTable(), stopSet);
      stopSets[i] = stopSet;
      // The last argument is the root index; getChildren reads it back through depth to pick this
      // root's cache, frontier and stop set.
      final SourcePoint root = new SourcePoint(rootMethod, 0, new long[measures.length], null, i);
      for (BitSetIterator it = allocs.iterator(); it.hasNext(); ) {
        int id = it.next();
        boolean stop = !stopSet.contains(id);
        for (int k = 0; k < measures.length; ++k) {
          final Measure m = measures[k];
          // A frame inside an outer call of the root method adds only weight and invocation counts.
          if (stop && !(m instanceof WeightCalculator || m instanceof InvocationCountColumn)) continue;
          root.values[k] += m.getValue(id);
        }
      }

      rootNodes[i] = root;
      childCache[i] = new HashMap();

      // Every frame of the root, nested ones included, goes into the first frontier.
      final ArrayList<NodeId> frames = new ArrayList<>();
      for (BitSetIterator it = allocs.iterator(); it.hasNext(); ) {
        frames.add(new NodeId(it.next()));
      }
      PendingNode pn = new PendingNode(root, frames);
      pendingNodes[i] = Collections.singletonList(pn);
    }
  }

  public @NotNull SourcePoint getRootNode(int index) {
    return rootNodes[index];
  }

  /**
   * Returns the children of node and builds them on the first request. Expansion is breadth-first
   * per root: the first request at a new level expands every pending node of that root, so a
   * sibling's later request hits the cache. A node that was neither cached nor in the expanded
   * frontier ends in IllegalStateException.
   */
  public @NotNull ArrayList<SourcePoint> getChildren(@NotNull SourcePoint node) {
    int root = node.depth;
    ArrayList<SourcePoint> children = childCache[root].get(node);
    if (children != null) return children;

    final List<PendingNode> candidates = pendingNodes[root];
    final ArrayList<PendingNode> newPending = new ArrayList<>();

    final ProfilingSession ps = session.getSession();
    final FrameLineCache flc = ps.getFrameLineCache();
    final FrameTable frames = ps.getFrameTable();

    final Ancestry stopSet = stopSets[root];

    for (PendingNode pl : candidates) {
      // These maps are per parent. The same method under two parents yields two nodes, while
      // several frames of one method under one parent merge into one node.
      final HashMap<MethodInfo, SourcePoint> childNodes = new HashMap<>();
      final HashMap<MethodInfo, ArrayList<NodeId>> childPending = new HashMap<>();
      for (NodeId entry : pl.entries) {
        int[] lines = flc.getLines(entry.getId());
        for (int line : lines) {
          final MethodInfo method = ps.getFrameMethod(line);
          // The marker of the parent's own time is no callee.
          if (method.own) continue;
          // The node is created before the root-method check. A call back into the root therefore
          // still appears as a child, but its values stay all zero.
          final SourcePoint childNode = childNodes.computeIfAbsent(method, k -> new SourcePoint(k, 0, new long[measures.length], null, root));

          // calls of the root method itself are not expanded further
          if (method == rootMethods[root]) continue;
          childPending.computeIfAbsent(method, k -> new ArrayList()).add(new NodeId(line));

          // the call is recursive if this method appears again among its callers above the root method,
          // looking up to the stop set
          boolean recursive = false;
          boolean reachedRoot = false;
          // Walks the callers of line, nearest first, and stops at id 0 or at the first stop-set
          // frame; a match with method before the root is seen is ignored. Example: if the callers
          // of a frame of B are Root and then B, Root sets reachedRoot, the next B marks the call
          // recursive, and only weight and invocation counts are added.
          for (int id = frames.parentOf(line); id != 0 && !stopSet.contains(id); id = frames.parentOf(id)) {
            MethodInfo callerMethod = ps.getFrameMethod(id);
            if (!reachedRoot && callerMethod == rootMethods[root]) reachedRoot = true;
            else if (reachedRoot && callerMethod == method) {
              recursive = true;
              break;
            }
          }
          for (int j = 0; j < measures.length; ++j) {
            Measure p = measures[j];
            if (!recursive || p instanceof WeightCalculator || p instanceof InvocationCountColumn) {
              childNode.values[j] += p.getValue(line);
            }
          }
        }
      }
      // Child order follows HashMap iteration order.
      final ArrayList<SourcePoint> newChildren = new ArrayList<>(childNodes.values());
      childCache[root].put(pl.node, newChildren);

      for (SourcePoint childNode : newChildren) {
        final ArrayList<NodeId> pending = childPending.get(childNode.method);
        // Only children with pending frames join the next frontier. Root-method calls get an empty
        // list and are never expanded.
        if (pending != null) newPending.add(new PendingNode(childNode, pending));
        else childCache[root].put(childNode, new ArrayList<>());
      }
    }
    pendingNodes[root] = newPending;

    final ArrayList<SourcePoint> calls = childCache[root].get(node);
    if (calls != null) return calls;
    throw new IllegalStateException();
  }

  /**
   * Descends from each frame of ancestry through child frames whose methods match methods in order
   * and marks the frames that complete the path. It then adds what
   * AllocationMarker.markReachableObjects finds from them. methods must not be empty, because
   * markPath reads methods[0].
   */
  public static void markMatchingPaths(@NotNull Ancestry ancestry, @NotNull CallGraph graph,
                                       @NotNull FrameLineCache flc, MethodInfo @NotNull [] methods, @NotNull Ancestry set) {
    Assertions.assertNotEmpty(methods);
    final Ancestry walk = flc.getStopSet();
    for (BitSetIterator it = ancestry.iterator(); it.hasNext(); ) {
      markPath(it.next(), 0, false, walk, methods, set, graph.getFrameTable());
    }
    AllocationMarker.markReachableObjects(graph, set);
  }

  /**
   * c is the frame, i is the index of the method to match, and stopped tells whether the parent
   * frame was in walk. A walk frame below a walk frame is passed through without using up a
   * method; any other frame must be methods[i] by identity. Example: for methods {A, B} and frames
   * A, X, B, where A and X are in walk and B is not, X is skipped and B gets marked.
   */
  private static void markPath(int c, int i, boolean stopped, @NotNull Ancestry walk, MethodInfo @NotNull [] methods, @NotNull Ancestry set, @NotNull FrameTable frames) {
    final boolean stop = walk.contains(c);
    if (stopped && stop) {
      for (int t = frames.getFirstChild(c); t != -1; t = frames.getNextSibling(t)) markPath(t, i, true, walk, methods, set, frames);
      return;
    }
    if (methods[i] != frames.getFrameInfo(c)) return;
    if (i == methods.length - 1) {
      set.mark(c);
      return;
    }
    for (int t = frames.getFirstChild(c); t != -1; t = frames.getNextSibling(t)) markPath(t, i + 1, stop, walk, methods, set, frames);
  }
}
