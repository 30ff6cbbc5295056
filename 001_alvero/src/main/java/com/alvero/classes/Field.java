package com.alvero.classes;

import com.alvero.annotations.NotNull;

/**
 * A field of an object's class that a view's selection stands for.
 */
public final class Field {
    @NotNull
    private final String name;

    public Field(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
