/*
 * Immutable pair of a column title and an optional tooltip. named gives a header without a
 * tooltip. tooltip returns a new header with the same name and leaves this one unchanged.
 */
package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A column's title and tooltip.
 */
public final class ColumnHeader {
  @NotNull final String name;
  @Nullable final String tooltip;

  private ColumnHeader(@NotNull String name, @Nullable String tooltip) {
    this.name = name;
    this.tooltip = tooltip;
  }

  @NotNull
  public static ColumnHeader named(@NotNull String name) {
    return new ColumnHeader(name, null);
  }

  @NotNull
  public ColumnHeader tooltip(@NotNull String tooltip) {
    return new ColumnHeader(name, tooltip);
  }
}
