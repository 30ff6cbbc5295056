package com.alvero.snapshot;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The event tables of a profiling session, as the inspections read them.
 */
public final class Snapshot {
    @NotNull private final Tables tables = new Tables();
    @NotNull private final List<String> strings;
    @NotNull private final IntFunction<String[]> stacks;

    Snapshot(@NotNull List<String> strings, @NotNull IntFunction<String[]> stacks) {
        this.strings = strings;
        this.stacks = stacks;
    }

    @NotNull
    Table addTable(@NotNull String name) {
        Table table = new Table(this, name);
        tables.byName.put(name, table);
        return table;
    }

    @NotNull
    public Tables getTables() {
        return tables;
    }

    @NotNull
    public List<String> getStrings() {
        return strings;
    }

    @NotNull
    String[] getStackTrace(int frame) {
        return stacks.apply(frame);
    }

    public static final class Tables implements Iterable<Table> {
        @NotNull private final LinkedHashMap<String, Table> byName = new LinkedHashMap<>();

        @Nullable
        public Table find(@NotNull String name) {
            return byName.get(name);
        }

        @NotNull
        @Override
        public Iterator<Table> iterator() {
            return byName.values().iterator();
        }
    }
}
