/*
 * Holds an ordered list of key-supplier pairs for one component. ContextRegistry appends to it,
 * and ComponentContext reads it back per key, asking the newest entry first.
 */
package com.alvero.ui.context;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class SupplierList {
    @NotNull
    private final ArrayList<Map.Entry<ContextKey<?>, Supplier<?>>> entries = new ArrayList<>();

    public final int size() {
        return entries.size();
    }

    public final <DataType> void addEntry(@NotNull ContextKey<DataType> dataKey, @NotNull  Supplier<DataType> value) {
        entries.add(Map.entry(dataKey, value));
    }

    public final @NotNull <DataType> List<? extends Supplier<DataType>> getEntries(@NotNull ContextKey<DataType> dataKey) {
        ArrayList<Supplier<DataType>> result = new ArrayList<>(entries.size());
        for (int i = 0, size = entries.size(); i < size; ++i) {
            Map.Entry<ContextKey<?>, Supplier<?>> entry = entries.get(i);
            // Keys match by identity, and each call builds a new list in insertion order.
            if (entry.getKey() == dataKey) {
                //noinspection unchecked
                result.add((Supplier<DataType>) entry.getValue());
            }
        }
        return result;
    }

    public void removeEntry(@NotNull Supplier<?> supplier) {
        // Removes every entry whose supplier equals the given one, whatever its key.
        entries.removeIf(e -> supplier.equals(e.getValue()));
    }
}
