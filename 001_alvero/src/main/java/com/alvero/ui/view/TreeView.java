package com.alvero.ui.view;

import com.alvero.annotations.NotNull;
import com.alvero.ui.tree.TreeTable;

import javax.swing.JComponent;

/**
 * A view built around a tree table.
 */
public interface TreeView<T> {
  @NotNull
  JComponent getComponent();

  @NotNull
  TreeTable<T> getTable();
}
