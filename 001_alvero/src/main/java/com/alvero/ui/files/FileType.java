package com.alvero.ui.files;

import com.alvero.annotations.NotNull;

/**
 * A kind of file the program saves: its description and extension.
 */
public enum FileType {
    BINARY("Binary files", "bin"),
    TXT("Text files", "txt");

    @NotNull
    public final String description;
    @NotNull
    public final String extension;

    FileType(@NotNull String description, @NotNull String extension) {
        this.description = description;
        this.extension = extension;
    }
}
