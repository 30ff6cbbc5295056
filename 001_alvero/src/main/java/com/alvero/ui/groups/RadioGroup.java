package com.alvero.ui.groups;

import com.alvero.annotations.NotNull;
import com.alvero.ui.choices.RadioValue;

/**
 * Choices of which one is selected.
 */
public final class RadioGroup {
    public void select(@NotNull RadioValue value) {
        RadioValue.setSelected(value);
    }
}
