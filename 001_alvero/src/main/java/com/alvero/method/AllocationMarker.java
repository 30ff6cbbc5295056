package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.util.TextUtils;

/**
 * Visitors to fill allocation marks in call tree nodes if a particular Method was executed in that node. Some of them
 * do not fill marks but just rebuild marks from existing occurrences of methods in some tree structure.
 * <p>
 * All methods here deal with non-filtered frames.
 */
public final class AllocationMarker {

    /**
     * Filter out marks in all frames 'shadowed' by a shallower marked frame. Shallower frames means those
     * which are lower on the stack.
     * <p>
     * E.g. foo() -> foo() -> alloc().
     *
     * @param graph  the call graph to work with
     * @param marked a Partly allocate-marked call graph where only frames containing methods are marked (by the same method as
     *               marked, but maybe locate in various lines and executed in any thread)
     */
    public static void unmarkShadowed(@NotNull FrameTable graph, @NotNull Ancestry marked) {
        // A frame stays marked only if no ancestor below the root is marked. In root -> foo(5) ->
        // foo(9) -> alloc, frame 9 loses its mark and 5 keeps it. Frame 0 is never tested, because
        // the loop stops at i > 0 and the walk up stops at p == 0.
        if (graph == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (marked == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        for (int i = marked.getCapacity() - 1; i > 0; i--) {
            if (marked.contains(i)) {
                int p = graph.parentOf(i);
                while (p != 0) {
                    if (marked.contains(p)) {
                        marked.unmark(i);
                        break;
                    }
                    p = graph.parentOf(p);
                }
            }
        }
    }

    /**
     * Collect marks into set.
     *
     * @param graph  Allocate-marked Full with thread, methodID and line number information filled.
     * @return set of allocation some tree nodes (frames)
     */
    @NotNull
    public static Ancestry collectAllocations(@NotNull CallGraph graph, @NotNull MethodInfo info) {
        if (graph == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (info == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Unknown bounds widen to frames 1 through frameCount - 1, so root frame 0 is never
        // marked.
        int firstLine = info.getFirstLine() == -1 ? 1 : info.getFirstLine();
        int lastLine = info.getLastLine() == -1 ? graph.getFrameCount() - 1 : info.getLastLine();
        Ancestry marked = graph.newAncestry();
        graph.getFrameTable().markFrames(marked, info.getMethodId(), firstLine, lastLine);
        Ancestry result = marked;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    /**
     * Set the gauge where marks exactly for the certain frames were put.
     *
     * @param graph  plain or objects call graph
     * @param marked to where mark frames
     */
    public static void markMethodAllocations(@NotNull CallGraph graph, @NotNull MethodInfo method,
                                             @NotNull Ancestry marked) {
        if (graph == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (method == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (marked == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // The line bounds serve as frame indexes here, with the same widening for -1 as in
        // collectAllocations.
        final int firstLine = method.getFirstLine() == -1 ? 1 : method.getFirstLine();
        final int lastLine = method.getLastLine() == -1 ? graph.getFrameCount() - 1 : method.getLastLine();
        final FrameTable table = graph.getFrameTable();
        for (int i = firstLine; i <= lastLine; ++i) {
            // Compares by reference, so only frames bound to this exact MethodInfo instance are
            // marked.
            if (table.findFrameInfo(i) == method && !graph.isFiltered(i)) {
                marked.mark(i);
            }
        }
    }

    /**
     * Mark all objects (frames) reachable from the given ones, traversing graph in 'arc-and-vertex' direction.
     *
     * @param graph  The graph to traverse
     * @param marked Allocate-marked Full
     */
    public static void markReachableObjects(@NotNull CallGraph graph, @NotNull Ancestry marked) {
        if (graph == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (marked == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // The walk starts from a snapshot of the marks, so frames marked during the walk are not
        // used as new starting points. try-with-resources closes the copy.
        try (Ancestry copy = graph.newAncestry()) {
            copy.copyFrom(marked);
            Visitor v = new Visitor(graph.getFrameTable()) {
                @Override
                public boolean visitFrame(int frame) {
                    marked.mark(frame);
                    return true;
                }
            };
            BitSetIterator it = copy.iterator();
            while (it.hasNext()) {
                v.walkFrom(it.next());
            }
        }
    }

    /**
     * Marks an id from classes when its allocation frame, or that frame's parent, is in
     * allocationMarks. When finalizerInfo is given, the allocator thread must also equal its
     * thread.
     */
    public static void markObjectsOfClass(@NotNull ObjectBitSet classes, @NotNull Ancestry allocationMarks,
                                          @Nullable2 FinalizerInfo finalizerInfo,
                                          @NotNull ObjectBitSet resultAllocationObjectsMarks) {
        if (classes == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (allocationMarks == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (resultAllocationObjectsMarks == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        final HeapSnapshot snapshot = classes.getMemPart();
        new SetVisitor() {
            @Override
            protected boolean visit(int classID) {
                final int allocationFrame = snapshot.getAllocatorFrameOrParent(classID);
                // -1 means no allocation frame is recorded; the id is skipped. Returning true
                // keeps the traversal going.
                if (allocationFrame == -1 || !allocationMarks.contains(allocationFrame)) {
                    return true;
                }
                if (finalizerInfo == null || finalizerInfo.id == snapshot.getAllocatorThread(classID)) {
                    resultAllocationObjectsMarks.mark(classID);
                }
                return true;
            }
        }.visitAll(classes);
    }

    /**
     * The short form always shows empty parentheses, for example "Allocated in 'run()'", whatever
     * the parameters are.
     */
    public static String describeAllocation(@NotNull MethodInfo method, boolean complex) {
        if (method == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (method.special) {
            return method.getName();
        }
        if (method.own) {
            return complex
                    ? "Objects allocated in particular source code line"
                    : "Allocated in line";
        }
        return complex
                ? "Objects allocated in method '"
                + method.getDeclaringClass().getClassName()
                + "." + method.getName()
                + method.getSignature().getDisplayText() + "'"
                : "Allocated in '" + method.getName() + "()'";
    }

    /**
     * Recurses once per tree level and indents two spaces per level. -1 ends the sibling chain.
     */
    private static void appendTree(@NotNull StringBuilder b, @NotNull FrameTable tree, int frame, int level) {
        if (b == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (tree == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (frame == 0) {
            b.append("<Root>\n");
        } else {
            TextUtils.appendRepeated(b, ' ', level * 2);
            b.append(frame).append(' ').append(tree.getFrameInfo(frame)).append('\n');
        }
        for (int child = tree.getFirstChild(frame); child != -1; child = tree.getNextSibling(child)) {
            appendTree(b, tree, child, level + 1);
        }
    }

    @NotNull
    public static String toTreeString(@NotNull FrameTable tree) {
        if (tree == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final StringBuilder sb = new StringBuilder();
        // Starts at root frame 0 on level 0, so first-level frames get two spaces of indent.
        appendTree(sb, tree, 0, 0);
        final String result = sb.toString();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
}
