package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A scroll pane around a tree table.
 */
public class ScrollableTree extends JScrollPane {
  public ScrollableTree(@NotNull TreeTable<?> table) {
    super(table);
  }

  /**
   * A table whose header is hidden gets no header row.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    if (getViewport().getView() instanceof JTable table && !table.getTableHeader().isVisible()) {
      setColumnHeader(null);
    }
  }
}
