package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;

import javax.swing.JScrollPane;

/**
 * A scroll pane around a tree table.
 */
public class ScrollableTree extends JScrollPane {
  public ScrollableTree(@NotNull TreeTable<?> table) {
    super(table);
  }
}
