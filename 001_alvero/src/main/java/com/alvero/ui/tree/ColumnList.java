package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;

/**
 * The columns of a tree table in order; the first one shows the tree.
 */
public final class ColumnList<T> {
  @NotNull private final ArrayList<ColumnBuilder<T>> columns = new ArrayList<>();

  public void add(@NotNull ColumnBuilder<T> column) {
    columns.add(column);
  }

  @NotNull
  public ColumnBuilder<T> getColumn(int index) {
    return columns.get(index);
  }

  public int getColumnCount() {
    return columns.size();
  }

  public int indexOf(@NotNull ColumnBuilder<?> column) {
    return columns.indexOf(column);
  }
}
