package com.alvero.ui.table;

import com.alvero.annotations.NotNull;

import javax.swing.JComponent;

/**
 * Paints the cells of a column: getCellComponent gives the component showing one cell.
 */
public interface CellView<T> {
  void clear();

  @NotNull
  JComponent getCellComponent(@NotNull Cell<T> cell);
}
