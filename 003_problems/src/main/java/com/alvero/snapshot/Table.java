package com.alvero.snapshot;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.EventTable;

import java.util.HashMap;

/**
 * An event table of a snapshot. A table named "File.Open" holds the "Open" events of the "File"
 * table; the records of one resource share its "resource_object_id" in every table.
 */
public final class Table {
    private static final String KEY = "resource_object_id";

    @NotNull private final Snapshot snapshot;
    @NotNull private final EventTable table;
    @NotNull private final HashMap<String, Column> columns = new HashMap<>();
    @Nullable private final TextColumn textColumn;
    @Nullable private HashMap<Integer, Integer> recordsByKey;

    Table(@NotNull Snapshot snapshot, @NotNull EventTable table) {
        this.snapshot = snapshot;
        this.table = table;
        TextColumn text = null;
        for (com.alvero.method.Column column : table.getColumns()) {
            if (text == null && column.kind == com.alvero.method.Column.KIND_STRING && !column.key.equals("exception_str")) {
                columns.put(column.key, text = new TextColumn(column));
            } else {
                columns.put(column.key, new Column(column));
            }
        }
        textColumn = text;
    }

    @NotNull
    public String getName() {
        return table.getName();
    }

    @Nullable
    public Column getColumn(@NotNull String name) {
        return columns.get(name);
    }

    public int getRecordCount() {
        return table.getRowCount();
    }

    @NotNull
    public RecordIterator records() {
        return new RecordIterator(getRecordCount());
    }

    public boolean hasException(int record) {
        Column exception = getColumn("exception_str");
        return exception != null && exception.getInt(record) > 0;
    }

    @Nullable
    public TextColumn getTextColumn() {
        return textColumn;
    }

    /**
     * The first record of this table that belongs to the same resource as the given record of
     * another table, or -1.
     */
    public int findRelated(@NotNull Table other, int record) {
        if (other == this) return record;
        Column otherKey = other.getColumn(KEY);
        Column key = getColumn(KEY);
        if (otherKey == null || key == null) return -1;
        if (recordsByKey == null) {
            recordsByKey = new HashMap<>();
            for (int i = getRecordCount() - 1; i >= 0; i--) recordsByKey.put(key.getInt(i), i);
        }
        Integer related = recordsByKey.get(otherKey.getInt(record));
        return related != null ? related : -1;
    }

    /**
     * The stack of the record's "frame" column, innermost first.
     */
    @NotNull
    public String[] getStack(int record) {
        Column frame = getColumn("frame");
        return frame != null ? snapshot.getStackTrace(frame.getInt(record)) : new String[0];
    }
}
