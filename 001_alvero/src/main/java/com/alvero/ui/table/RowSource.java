package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.ui.tree.TreeModelBase;

/**
 * A flat model of the rows it is given.
 */
public class RowSource<T> extends TreeModelBase<T> {
  @NotNull private final T[] rows;

  public RowSource(@NotNull T[] rows) {
    super(rows);
    this.rows = rows;
  }

  @Override
  @NotNull
  protected Object[] getRootNodes() {
    return rows;
  }
}
