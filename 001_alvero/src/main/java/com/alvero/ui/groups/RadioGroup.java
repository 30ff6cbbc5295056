/*
 * Holds at most one selected RadioValue; each select call replaces the previous one, and nothing
 * is selected before the first call.
 */
package com.alvero.ui.groups;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.choices.RadioValue;

/**
 * Choices of which one is selected.
 */
public final class RadioGroup {
    @Nullable
    private RadioValue selected;

    @Nullable
    public RadioValue getSelected() {
        return selected;
    }

    public void select(@NotNull RadioValue value) {
        selected = value;
    }
}
