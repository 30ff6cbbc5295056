package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import javax.swing.JComponent;

/**
 * A value kept per component, such as the expansion undo of a call tree's table.
 */
public final class Slot<T> {
  @NotNull private final ComponentMap<T> values = new ComponentMap<>(null);

  public void register(@NotNull JComponent component, @NotNull T value) {
    values.put(component, value);
  }

  @Nullable
  public T get(@NotNull JComponent component) {
    return values.get(component);
  }
}
