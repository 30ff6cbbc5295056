package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;

import javax.swing.JComponent;

/**
 * The model a view shows when it is another model than the session's it is opened in. Every view
 * a session tab opens shows its session's own model, so none has one and context queries fall
 * back to the session's model.
 */
public final class ActionRegistry {
    @NotNull
    public static final ActionRegistry instance = new ActionRegistry();

    private ActionRegistry() {
    }

    @Nullable
    public AppModel getModelOf(@NotNull JComponent view) {
        return null;
    }
}
