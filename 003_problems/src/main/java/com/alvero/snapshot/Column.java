package com.alvero.snapshot;

import com.alvero.annotations.NotNull;

/**
 * A column of an event table, over the session's column.
 */
public class Column {
    @NotNull final com.alvero.method.Column column;

    Column(@NotNull com.alvero.method.Column column) {
        this.column = column;
    }

    public boolean isStringRef() {
        return column.isText();
    }

    public int getInt(int record) {
        return (int) column.getLong(record);
    }

    /**
     * The string of a string column, the number of any other; empty for no string.
     */
    @NotNull
    public String getValueText(int record) {
        return column.getText(record);
    }
}
