package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.help.table.Sorter;
import com.alvero.ui.tree.TreeModelBase;

/**
 * Rows computed for a table in one go, with the filter they are shown through. A table showing a
 * query returns it from getQuery.
 */
public abstract class ItemQuery extends TreeModelBase<Object> {
  @SuppressWarnings("unchecked")
  protected <T> ItemQuery(@NotNull T[] empty, @NotNull Sorter<T> filter) {
    super(empty, (Sorter<Object>) filter);
  }
}
