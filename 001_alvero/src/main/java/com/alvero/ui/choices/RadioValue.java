package com.alvero.ui.choices;

import com.alvero.annotations.Nullable;

/**
 * One choice of a radio group. The choice made last is the selected one.
 */
public final class RadioValue {
    @Nullable
    private static RadioValue selected;

    @Nullable
    public static RadioValue getSelected() {
        return selected;
    }

    public static void setSelected(@Nullable RadioValue value) {
        selected = value;
    }
}
