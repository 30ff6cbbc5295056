package com.alvero.snapshot;

import com.alvero.annotations.NotNull;

/**
 * The string column that names a table's records, such as a file's path.
 */
public final class TextColumn extends Column {
    TextColumn(@NotNull Table table, int offset) {
        super(table, STRING, offset);
    }

    @NotNull
    public String getText(int record, @NotNull String defaultText) {
        String text = getString(record);
        return text != null ? text : defaultText;
    }
}
