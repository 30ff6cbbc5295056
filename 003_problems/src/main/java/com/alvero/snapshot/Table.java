package com.alvero.snapshot;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * An event table of a snapshot. A table named "File.Open" holds the "Open" events of the "File"
 * table; the records of one resource share its "resource_object_id" in every table.
 */
public final class Table {
    static final String KEY = "resource_object_id";
    static final String EXCEPTION = "exception_str";
    static final String FRAME = "frame";

    @NotNull final Snapshot snapshot;
    @NotNull private final String name;
    @NotNull private final LinkedHashMap<String, Column> columns = new LinkedHashMap<>();
    @NotNull private final ArrayList<int[]> records = new ArrayList<>();
    @Nullable private TextColumn textColumn;
    @Nullable private HashMap<Integer, Integer> recordsByKey;
    private int valueCount;

    Table(@NotNull Snapshot snapshot, @NotNull String name) {
        this.snapshot = snapshot;
        this.name = name;
    }

    void addColumn(@NotNull String name, int kind) {
        Column column;
        if (kind == Column.STRING && textColumn == null && !name.equals(EXCEPTION)) {
            column = textColumn = new TextColumn(this, valueCount);
        } else {
            column = new Column(this, kind, valueCount);
        }
        columns.put(name, column);
        valueCount += kind == Column.TIME ? 2 : 1;
    }

    void addRecord(@NotNull int[] values) {
        records.add(values);
    }

    @NotNull
    int[] values(int record) {
        return records.get(record);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public Column getColumn(@NotNull String name) {
        return columns.get(name);
    }

    public int getRecordCount() {
        return records.size();
    }

    @NotNull
    public RecordIterator records() {
        return new RecordIterator(records.size());
    }

    public boolean hasException(int record) {
        Column exception = getColumn(EXCEPTION);
        return exception != null && exception.getInt(record) > 0;
    }

    @Nullable
    public TextColumn getTextColumn() {
        return textColumn;
    }

    /**
     * The record of this table that belongs to the same resource as the given record of another
     * table, or -1.
     */
    public int findRelated(@NotNull Table table, int record) {
        if (table == this) return record;
        Column key = table.getColumn(KEY);
        if (key == null || getColumn(KEY) == null) return -1;
        if (recordsByKey == null) {
            recordsByKey = new HashMap<>();
            Column own = getColumn(KEY);
            for (int i = records.size() - 1; i >= 0; i--) recordsByKey.put(own.getInt(i), i);
        }
        Integer related = recordsByKey.get(key.getInt(record));
        return related != null ? related : -1;
    }

    /**
     * The stack of the record: the lines of its "frame" column, innermost first.
     */
    @NotNull
    public String[] getStack(int record) {
        Column frame = getColumn(FRAME);
        return frame != null ? snapshot.getStackTrace(frame.getInt(record)) : new String[0];
    }
}
