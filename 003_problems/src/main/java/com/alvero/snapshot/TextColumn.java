package com.alvero.snapshot;

import com.alvero.annotations.NotNull;

/**
 * The string column that names a table's records, such as a file's path.
 */
public final class TextColumn extends Column {
    TextColumn(@NotNull com.alvero.method.Column column) {
        super(column);
    }

    @NotNull
    public String getText(int record, @NotNull String defaultText) {
        String text = getValueText(record);
        return text.isEmpty() ? defaultText : text;
    }
}
