/*
 * Supplies NodeStats rows to a tree table as its query and carries settings tied to them: size
 * bounds, source filter and object selection. Rows are keyed by their method, and the roots are
 * the stored item array. SubgraphView.fromContext reads the session, selection and source filter
 * back from a table whose query is of this type.
 */
package com.alvero.ae.hotspots;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.table.ItemQuery;
import com.alvero.ui.tree.TreeTable;

import org.jspecify.annotations.Nullable;

public final class RetainedSizeQuery extends ItemQuery {
    @NotNull
    private final ProfilingSession graph;
    private long minSize;
    private long maxSize;
    @NotNull
    private NodeStats[] items = NodeStats.EMPTY;
    @Nullable
    private Ancestry sourceFilter;
    @Nullable
    private ObjectBitSet selection;


    public RetainedSizeQuery(@NotNull ProfilingSession graph) {
        // The predicate handed to ItemQuery accepts an item only if its count or extra is
        // positive.
        super(NodeStats.EMPTY, stats -> stats.getCount() > 0 || stats.getExtra() > 0);
        this.graph = graph;
    }

    @Nullable
    public static ProfilingSession graphOf(@NotNull TreeTable<?> table) {
        return table.getQuery() instanceof RetainedSizeQuery query
                ? query.getGraph() : null;
    }

    @NotNull
    public ProfilingSession getGraph() {
        return graph;
    }

    @NotNull
    public RetainedSizeQuery setItems(@NotNull NodeStats[] items) {
        // Stores what Assertions.copyOf returns for the given array.
        this.items =Assertions.copyOf(items);
        return this;
    }

    public long getMinSize() {
        return minSize;
    }

    @NotNull
    public RetainedSizeQuery setMinSize(long minRetained) {
        this.minSize = minRetained;
        return this;
    }

    public long getMaxSize() {
        return maxSize;
    }

    @NotNull
    public RetainedSizeQuery setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    @Nullable
    public Ancestry getSourceFilter() {
        return sourceFilter;
    }

    @NotNull
    public RetainedSizeQuery setSourceFilter(@Nullable Ancestry sourceFilter) {
        this.sourceFilter = sourceFilter;
        return this;
    }

    @Nullable
    public ObjectBitSet getSelection() {
        return selection;
    }

    @NotNull
    public RetainedSizeQuery setSelection(@Nullable ObjectBitSet selection) {
        this.selection = selection;
        return this;
    }

    @NotNull
    protected NodeStats[] getItems() {
        return items;
    }

    @NotNull
    public Object nodeOf(@NotNull NodeStats item) {
        return item.method;
    }

    @NotNull
    @Override
    public Object getKey(@NotNull Object item) {
        // Only NodeStats items are accepted; any other type fails the cast.
        return nodeOf((NodeStats) item);
    }

    @NotNull
    @Override
    protected Object[] getRootNodes() {
        return getItems();
    }
}
