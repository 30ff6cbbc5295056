/*
 * Keeps a list of values as one setting whose text joins them with newlines; getValues splits that
 * text apart and add rewrites the whole list.
 */
package com.alvero.settings;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A setting that keeps the last values entered for one field, newest first.
 */
public final class SettingKey {
    private static final int MAX_VALUES = 10;

    @NotNull
    private final Settings settings;
    @NotNull
    private final String name;

    public SettingKey(@NotNull Settings settings, @NotNull String name) {
        this.settings = settings;
        this.name = name;
    }

    @NotNull
    public List<String> getValues() {
        String stored = settings.get(name);
        ArrayList<String> values = new ArrayList<>();
        if (stored != null) {
            // Blank pieces are skipped, so stored text that is empty or holds repeated newlines
            // yields no empty entries.
            for (String value : stored.split("\n")) {
                if (!value.isEmpty()) values.add(value);
            }
        }
        return values;
    }

    /**
     * Makes the value the newest one.
     */
    public void add(@NotNull String value) {
        if (value.isEmpty()) return;
        List<String> values = getValues();
        // Drops an earlier copy so each value appears once: adding "b" to [a, b, c] gives [b, a,
        // c].
        values.remove(value);
        values.add(0, value);
        // Only the first MAX_VALUES are written, so with 10 stored, adding a new value drops the
        // oldest.
        settings.put(name, String.join("\n", values.subList(0, Math.min(MAX_VALUES, values.size()))));
    }
}
