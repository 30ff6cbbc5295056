package com.alvero.settings;

import com.alvero.annotations.NotNull;

/**
 * The values entered in the program's input fields, kept in the settings under each field's name.
 */
public final class History {
    @NotNull
    private final Settings settings;

    public History(@NotNull Settings settings) {
        this.settings = settings;
    }

    @NotNull
    public SettingKey get(@NotNull String field) {
        return new SettingKey(settings, "history." + field);
    }
}
