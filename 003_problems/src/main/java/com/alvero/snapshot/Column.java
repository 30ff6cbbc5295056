package com.alvero.snapshot;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A column of an event table. Its kind is the one the session's event tables use: 0 a number
 * (thread, frame), 1 a time held in two ints (low, high), 2 a string id, 4 a class name string id.
 */
public class Column {
    static final int TIME = 1;
    static final int STRING = 2;
    static final int CLASS = 4;

    @NotNull final Table table;
    final int kind;
    private final int offset;

    Column(@NotNull Table table, int kind, int offset) {
        this.table = table;
        this.kind = kind;
        this.offset = offset;
    }

    public boolean isStringRef() {
        return kind == STRING || kind == CLASS;
    }

    public int getInt(int record) {
        return table.values(record)[offset];
    }

    long getLong(int record) {
        int[] values = table.values(record);
        return (values[offset] & 0xFFFFFFFFL) | ((long) values[offset + 1] << 32);
    }

    @Nullable
    String getString(int record) {
        int id = getInt(record);
        return id > 0 ? table.snapshot.getStrings().get(id) : null;
    }

    @Nullable
    public String getValueText(int record) {
        if (isStringRef()) return getString(record);
        return String.valueOf(kind == TIME ? getLong(record) : getInt(record));
    }
}
