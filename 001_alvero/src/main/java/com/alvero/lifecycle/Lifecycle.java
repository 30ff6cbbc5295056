package com.alvero.lifecycle;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;

/**
 * Saves the registered state: on flush, for example before a modal dialog shows, and when the
 * program exits.
 */
public final class Lifecycle {
    @NotNull
    private final ArrayList<Persistable> persistables = new ArrayList<>();

    public void register(@NotNull Persistable persistable) {
        persistables.add(persistable);
    }

    public void flush() {
        for (Persistable persistable : persistables) {
            persistable.save();
        }
    }
}
