package com.alvero.help.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.tree.TreeTable;

import java.util.Objects;

/**
 * Tells of a change of a table's selected item, judged by key: a reload that selects an item with
 * the same key again is no change.
 */
public abstract class SelectionHandler<T> {
  @NotNull private final TreeTable<T> table;
  @Nullable private Object selectedKey;

  public SelectionHandler(@NotNull TreeTable<T> table) {
    this.table = table;
    table.addSelectionListener(this::check);
  }

  @NotNull
  protected abstract Object getKey(@NotNull T value);

  protected abstract void selectionChanged(@Nullable T value);

  private void check() {
    T item = table.getSelectedItem();
    Object key = item != null ? getKey(item) : null;
    if (!Objects.equals(key, selectedKey)) {
      selectedKey = key;
      selectionChanged(item);
    }
  }
}
