/*
 * Represents one value of a RadioGroup as a radio-kind action. update marks it selected when the
 * group's current selection is this value, and perform makes this value the selection.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.choices.RadioValue;
import com.alvero.ui.groups.RadioGroup;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

public class RadioGroupAction extends ActionItem {
    @NotNull
    private final RadioGroup group;
    @NotNull
    private final RadioValue value;

    RadioGroupAction(@NotNull RadioGroup group, @NotNull RadioValue value) {
        super(Kind.RADIO);
        this.group = group;
        this.value = value;
    }

    @Override
    public final void update(@NotNull ComponentContext context) {
        // This is an identity comparison, so the group must hold this same RadioValue instance,
        // not merely an equal one.
        setSelected(group.getSelected() == this.value);
    }

    @Override
    public final void perform(@NotNull ComponentContext context) {
        group.select(value);
    }
}
