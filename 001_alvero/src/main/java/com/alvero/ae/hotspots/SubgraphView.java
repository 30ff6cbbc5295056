/*
 * Action over one method picked in a retained-size table: it marks the method's allocations,
 * limits them to a scope if one is given, and marks what they reach into an object set.
 * fromContext builds it from the selected row. apply forwards to applyFilter, which builds and
 * closes a fresh selection on each call. Title and description both come from
 * AllocationMarker.describeAllocation, with false and true.
 */
package com.alvero.ae.hotspots;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.CallGraph;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.NodeAction;
import com.alvero.ae.calltree.SourcePoint;
import com.alvero.ui.tree.TreeTable;

import java.util.Objects;

public final class SubgraphView implements NodeAction {
    /**
     * Returns a view created from the current context of the {@link TreeTable} or null if the
     * context is not compatible with this view
     */
    @Nullable
    public static SubgraphView fromContext(@NotNull TreeTable<? extends SourcePoint> table) {
        SourcePoint node;

        // Only tables driven by a RetainedSizeQuery with a selected row give a view; any other
        // case returns null.
        if (table.getQuery() instanceof RetainedSizeQuery query) {
            node = table.getSelectedItem();
            if (node == null)return null;

            // Throws a NullPointerException if the query has no object selection set.
            return new SubgraphView(query.getGraph(),node.method,Objects.requireNonNull(query.getSelection()),
                    query.getSourceFilter());
        }

        return null;
    }

    @NotNull
    private final ProfilingSession keeper;
    @Nullable
    private final Ancestry scope;
    @NotNull
    private final MethodInfo node;
    @NotNull
    private final ObjectBitSet selection;

    /**
     * The filter argument is kept as selection and source as scope.
     */
    public SubgraphView(@NotNull ProfilingSession keeper, @NotNull MethodInfo node,@NotNull
            ObjectBitSet filter,@Nullable Ancestry source) {
        this.keeper = keeper;
        this.node = node;
        this.scope = source;
        this.selection = filter;
    }

    @NotNull
    @Override
    public String getTitle() {
        return AllocationMarker.describeAllocation(node, false);
    }

    @NotNull
    @Override
    public String getDescription() {
        return AllocationMarker.describeAllocation(node, true);
    }

    @NotNull
    public Ancestry computeSelection() {
        CallGraph graph = keeper.getCallGraph();
        Ancestry selection = graph.newAncestry();
        AllocationMarker.markMethodAllocations(graph, node, selection);
        if (scope != null) {
            selection.intersect(scope);
        }

        return selection;
    }

    @Override
    public void apply(@NotNull ObjectBitSet objects) {
        applyFilter(objects);
    }

    public void applyFilter(@NotNull ObjectBitSet visible) {
        CallGraph graph = keeper.getCallGraph();
        // The computed selection is closed when the block ends, even if marking throws.
        try (Ancestry selection = computeSelection()) {
            AllocationMarker.markReachableObjects(graph, selection);
            // Passes the object set given at construction, then the marked ancestry, null, and the
            // set handed to apply.
            AllocationMarker.markObjectsOfClass(this.selection, selection, null, visible);
        }
    }
}
