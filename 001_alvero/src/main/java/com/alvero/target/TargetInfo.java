package com.alvero.target;

import com.alvero.annotations.NotNull;

/**
 * The class a view's selection stands for, by name.
 */
public final class TargetInfo {
    @NotNull
    private final String name;

    public TargetInfo(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
