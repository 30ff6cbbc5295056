/*
 * Toggle action whose state lives in a Boolean property that starts false; perform flips the
 * property and update copies it into the action's selected flag.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.reactive.Property;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

public final class ToggleSelectionAction extends ActionItem {
  @NotNull
  private final Property<Boolean> selected = Property.of(Boolean.FALSE);

  @NotNull
  public Property<Boolean> selectedProperty() {
    return selected;
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    selected.set(!isSelected());
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // The displayed selection follows the property only once update runs.
    setSelected(selected.get());
  }
}
