package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * What the rows of a heap tree share: the snapshot their objects belong to.
 */
public final class NodeContext {
    @NotNull
    private final HeapSnapshot heap;

    public NodeContext(@NotNull HeapSnapshot heap) {
        this.heap = heap;
    }

    @NotNull
    public HeapSnapshot getHeap() {
        return heap;
    }
}
