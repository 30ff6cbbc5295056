/*
 * Walks every object of the source set, finds by name the field index in each object's class, and
 * marks in a new set of the same heap those objects whose value of that field lies in the range.
 * Field indexes are cached per class, so each class is searched once. Subclasses receive progress
 * through visit, and the source set is left unchanged.
 */
package com.alvero.snapshot.allocation.sources;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.dialogs.FieldValueDialog.ValueRange;

import java.util.HashMap;

/**
 * Finds the objects whose primitive field of a name holds a value in a range.
 */
public abstract class FieldValueSearch {
    /**
     * Reports that current of total objects have been looked at.
     */
    protected abstract void visit(int current, int total);

    @NotNull
    public ObjectBitSet search(@NotNull ObjectBitSet source, @NotNull String fieldName, @NotNull ValueRange range) {
        HeapSnapshot heap = source.getMemPart();
        ObjectBitSet result = heap.newObjectSet();
        HashMap<ClassInfo, Integer> fields = new HashMap<>();
        int total = source.count();
        int current = 0;
        for (BitSetIterator it = source.iterator(); it.hasNext(); ) {
            int id = it.next();
            // Reports every 10000 objects: 25000 objects report at 10000 and 20000, then the final
            // call after the loop.
            if (++current % 10000 == 0) visit(current, total);
            if (heap.hasClassInfo(id)) continue;
            ClassInfo info = heap.getClassOf(id);
            // A negative index means the class has no such field, and its objects are skipped.
            int field = fields.computeIfAbsent(info, c -> c.findFieldIndex(fieldName));
            if (field >= 0 && range.contains(info.getFieldType(field), heap.readFieldValue(id, field))) result.mark(id);
        }
        // Always ends with a full count, even when fewer than 10000 objects were looked at.
        visit(total, total);
        return result;
    }
}
