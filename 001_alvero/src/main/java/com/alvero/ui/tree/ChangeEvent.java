package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.table.Cell;

/**
 * One request to fill a cell for a row value. A renderer may set tooltip (when interactive) and
 * textKey (when collectKeys), the plain text that stands for the cell.
 */
public final class ChangeEvent<T> implements Cell<T> {
  @NotNull public final T value;
  public final boolean selected;
  /**
   * The cell is filled for the user (tooltip, link click), not only to be painted.
   */
  public final boolean interactive;
  public final boolean collectKeys;
  @Nullable public String tooltip;
  @Nullable public String textKey;

  public ChangeEvent(@NotNull T value, boolean selected, boolean interactive, boolean collectKeys) {
    this.value = value;
    this.selected = selected;
    this.interactive = interactive;
    this.collectKeys = collectKeys;
  }

  @Override
  @NotNull
  public T getValue() {
    return value;
  }
}
