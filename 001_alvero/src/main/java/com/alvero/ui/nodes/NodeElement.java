package com.alvero.ui.nodes;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.help.NodeAction;
import com.alvero.ui.NodeContext;

/**
 * A heap tree row that groups other rows: its children are numbered, and its selection gives the
 * row's title and the objects it stands for.
 */
public abstract class NodeElement implements DescribedItem {
    @Nullable
    private final NodeElement parent;
    @NotNull
    private final NodeContext context;

    protected NodeElement(@Nullable NodeElement parent, @NotNull NodeContext context) {
        this.parent = parent;
        this.context = context;
    }

    @Nullable
    public NodeElement getParent() {
        return parent;
    }

    @NotNull
    public NodeContext getContext() {
        return context;
    }

    public abstract int getChildCount();

    @NotNull
    public abstract DescribedItem getNode(int index);

    @NotNull
    public abstract NodeAction createSelection();
}
