package com.alvero.snapshot.allocation.sources;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;

/**
 * Where a set of objects comes from, by name; the set is computed for a snapshot when needed.
 */
public abstract class ObjectSetSource {
    /**
     * A new set the caller owns.
     */
    public abstract ObjectBitSet computeSet(HeapSnapshot heap);

    @NotNull
    public abstract String getName();
}
