/*
 * Wraps a profiling session's event store as named Table objects and turns frame numbers into
 * stack text for Table.getStack. The tables are read once in the constructor, so tables that the
 * store gains later are not in the map. Lookup is by name, and iteration follows the store's
 * order.
 */
package com.alvero.snapshot;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.EventTable;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.StringResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The event tables of a profiling session, as the inspections read them.
 */
public final class Snapshot {
    @NotNull private final ProfilingSession session;
    @NotNull private final Tables tables = new Tables();

    public Snapshot(@NotNull ProfilingSession session) {
        this.session = session;
        // A later table with the same name replaces an earlier one in the map.
        for (EventTable table : session.getEventStore().getTables()) tables.byName.put(table.getName(), new Table(this, table));
    }

    @NotNull
    public Tables getTables() {
        return tables;
    }

    @NotNull
    public StringResolver getStrings() {
        return session.getStrings();
    }

    @NotNull
    String[] getStackTrace(int frame) {
        ArrayList<String> lines = new ArrayList<>();
        FrameTable frames = session.getFrameTable();
        // Walks from the frame to its parents until the number is 0 or less, so the innermost
        // frame comes first and frame 0 gives an empty stack.
        for (int i = frame; i > 0; i = frames.parentOf(i)) {
            MethodInfo method = session.findFrameInfo(i);
            // Frames without method info are left out, so the stack can be shorter than the chain.
            // Each line is the class name, a dot, the method name and the signature text.
            if (method != null) lines.add(method.getDeclaringClass().getClassName() + "." + method.getName() + method.getSignature().getText());
        }
        return lines.toArray(new String[0]);
    }

    public static final class Tables implements Iterable<Table> {
        /**
         * LinkedHashMap keeps the store's order for iteration, which collectNotUsed's scan
         * follows.
         */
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
