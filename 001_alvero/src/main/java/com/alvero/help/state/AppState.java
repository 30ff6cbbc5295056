/*
 * Holds one Lifecycle, created when the class loads; instance returns that same object on every
 * call.
 */
package com.alvero.help.state;

import com.alvero.annotations.NotNull;
import com.alvero.lifecycle.Lifecycle;

/**
 * The program's one Lifecycle.
 */
public final class AppState {
    @NotNull
    private static final Lifecycle lifecycle = new Lifecycle();

    @NotNull
    public static Lifecycle instance() {
        return lifecycle;
    }
}
