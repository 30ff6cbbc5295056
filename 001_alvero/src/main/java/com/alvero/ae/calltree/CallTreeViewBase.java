/*
 * Base class for call tree views. It offers an action that marks heap objects allocated along the
 * selected row's call path. registerListeners publishes createNodeAction as the table's
 * node-action supplier. The action asks the subclass, through buildGraph, for the starting frames
 * and the method path. It matches them in the call graph of the profile's heap snapshot and marks
 * the objects of the matched frames.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameLineCache;
import com.alvero.method.MethodInfo;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.NodeAction;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.TreeTable;

import java.util.ArrayList;

abstract class CallTreeViewBase extends NodeValueReader {
    private final @Nullable ObjectBitSet profileData;

    public CallTreeViewBase(@NotNull TreeTable<?> view, @Nullable ObjectBitSet profileData) {
        super(view);
        this.profileData = profileData;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        ContextRegistry.putSupplier(view, ContextKeys.nodeActionKey, this::createNodeAction);
    }

    /**
     * Returns null when there is no profile data, no selected row, or the row holds no
     * SourcePoint, so no action is offered for those rows.
     */
    public @Nullable NodeAction createNodeAction() {
        if (profileData == null) return null;
        final TreeRowData node = getSelectedNode();
        if (node == null) return null;
        final Object nodeData = node.data;
        if (!(nodeData instanceof SourcePoint)) return null;
        final MethodInfo methodInfo = ((SourcePoint) nodeData).method;
        return new NodeAction() {
            @Override
            public String getTitle() {
                return AllocationMarker.describeAllocation(methodInfo, false);
            }

            @Override
            public String getDescription() {
                return AllocationMarker.describeAllocation(methodInfo, true);
            }

            @Override
            public void apply(@NotNull ObjectBitSet mark) {
                final HeapSnapshot ss = profileData.getMemPart();
                final CallGraph cg = ss.getHeapInfo();
                final FrameLineCache flc = cg.getSession().getFrameLineCache();

                // try-with-resources closes the temporary ancestry once markObjectsOfClass has
                // used it.
                try (Ancestry graph = cg.newAncestry()) {
                    ArrayList<MethodInfo> path = new ArrayList<MethodInfo>();
                    // buildGraph must fill path before toArray reads it. Java evaluates arguments
                    // left to right, which keeps that order.
                    CallTreeBuilder.markMatchingPaths(buildGraph(node, path), cg, flc, path.toArray(MethodInfo.EMPTY_ARRAY), graph);
                    AllocationMarker.markObjectsOfClass(profileData, graph, null, mark);
                }
            }
        };
    }

    /**
     * Must fill path with the methods from the top of the tree down to node and return the frames
     * to start matching from.
     */
    protected abstract @NotNull Ancestry buildGraph(@NotNull TreeRowData node, @NotNull ArrayList<MethodInfo> path);
}
