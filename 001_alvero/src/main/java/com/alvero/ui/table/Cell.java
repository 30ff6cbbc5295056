package com.alvero.ui.table;

import com.alvero.annotations.Nullable;

/**
 * A cell of a table: the row value it shows.
 */
@FunctionalInterface
public interface Cell<T> {
  @Nullable
  T getValue();
}
