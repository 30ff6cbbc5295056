/*
 * Collects into a new set the objects of every GC root whose kind matches this source's RootType,
 * with the match tested on their type masks; subclasses supply the name.
 */
package com.alvero.snapshot.allocation.sources;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.GcRoot;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.RootType;
import com.alvero.method.sets.ObjectBitSet;

/**
 * The GC roots of a kind; RootType.GC_ROOTS stands for all of them.
 */
public abstract class RootSetSource extends ObjectSetSource {
    @NotNull
    private final RootType type;

    protected RootSetSource(@NotNull RootType type) {
        this.type = type;
    }

    @Override
    public ObjectBitSet computeSet(HeapSnapshot heap) {
        // A new set on each call, which the caller owns.
        ObjectBitSet roots = heap.newObjectSet();
        for (GcRoot root : heap.getGcRoots()) {
            // A root matches when its type mask shares at least one bit with this source's mask.
            if ((root.type.getMask() & type.getMask()) != 0) roots.mark(root.objectId);
        }
        return roots;
    }
}
