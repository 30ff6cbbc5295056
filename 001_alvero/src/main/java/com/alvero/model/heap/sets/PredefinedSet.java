/*
 * Offers a fixed list of named object sets that can be computed for any heap snapshot. Each entry
 * pairs a display name with a function that builds a new ObjectBitSet from the snapshot, and
 * resolve runs that function. Four entries select objects by reachability; the other two mark the
 * objects of GC roots or the class loaders.
 */
package com.alvero.model.heap.sets;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.GcRoot;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.Reachability;
import com.alvero.method.sets.ObjectBitSet;

import java.util.function.Function;

/**
 * A set of objects every heap snapshot has, by name.
 */
public final class PredefinedSet {
    /**
     * The array's order is its display order, and its elements are shared, so they must not be
     * changed.
     */
    @NotNull
    public static final PredefinedSet[] ALL = {
        new PredefinedSet("Strong reachable objects", heap -> heap.getObjects(Reachability.STRONG)),
        new PredefinedSet("Weak/soft reachable objects", heap -> heap.getObjects(Reachability.WEAK_OR_SOFT)),
        new PredefinedSet("Objects pending finalization", heap -> heap.getObjects(Reachability.FINALIZER)),
        new PredefinedSet("Unreachable objects", heap -> heap.getObjects(Reachability.UNREACHABLE)),
        new PredefinedSet("GC roots", heap -> {
            ObjectBitSet roots = heap.newObjectSet();
            // A root that several GC roots point to is simply marked again.
            for (GcRoot root : heap.getGcRoots()) roots.mark(root.objectId);
            return roots;
        }),
        new PredefinedSet("Class loaders", heap -> {
            ObjectBitSet loaders = heap.newObjectSet();
            // Object id 0 is skipped, and ids run up to getObjectCount minus one.
            for (int id = 1; id < heap.getObjectCount(); id++) {
                if (heap.isClassLoader(id)) loaders.mark(id);
            }
            return loaders;
        }),
    };

    @NotNull
    private final String name;
    @NotNull
    private final Function<HeapSnapshot, ObjectBitSet> objects;

    private PredefinedSet(@NotNull String name, @NotNull Function<HeapSnapshot, ObjectBitSet> objects) {
        this.name = name;
        this.objects = objects;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The set's objects in the snapshot, a new set the caller owns.
     */
    @NotNull
    public ObjectBitSet resolve(@NotNull HeapSnapshot heap) {
        return objects.apply(heap);
    }
}
