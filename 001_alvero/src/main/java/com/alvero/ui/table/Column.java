/*
 * Chained description of a column, converted for a tree table by toColumnBuilder. The header's
 * name and tooltip are copied, and the comparator is cast unchecked to the row type. If a renderer
 * supplier was set, one CellView is created, and every painted cell of that column reuses it.
 */
package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.StyledCell;
import com.alvero.ui.tree.ColumnBuilder;

import java.util.Comparator;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * A column described by its header, a supplier of the view that paints its cells and the order it
 * sorts rows in; toColumnBuilder makes it a column of a tree table.
 */
public final class Column {
  @NotNull private ColumnHeader header = ColumnHeader.named("");
  @Nullable private Supplier<? extends CellView<?>> renderer;
  @Nullable private Comparator<?> comparator;

  private Column() {
  }

  @NotNull
  public static Column create() {
    return new Column();
  }

  @NotNull
  public Column header(@NotNull ColumnHeader header) {
    this.header = header;
    return this;
  }

  @NotNull
  public Column renderer(@NotNull Supplier<? extends CellView<?>> renderer) {
    this.renderer = renderer;
    return this;
  }

  @NotNull
  public Column sortBy(@NotNull Comparator<?> comparator) {
    this.comparator = comparator;
    return this;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <T> ColumnBuilder<T> toColumnBuilder() {
    // If sortBy was never called, the comparator is null and is passed as it is.
    ColumnBuilder<T> builder = ColumnBuilder.<T>create(header.name).description(header.tooltip)
      .comparator((Comparator<? super T>) comparator);
    if (renderer != null) {
      // The supplier is called once per conversion, so clear() before each cell resets the view
      // the cells share.
      CellView<T> view = (CellView<T>) renderer.get();
      builder.renderer((table, value, selected, focused, row, column) -> {
        view.clear();
        JComponent component = view.getCellComponent(() -> (T) value);
        // Uses the table's selection or normal background, so the cell matches its row's
        // highlight.
        component.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
        // A StyledCell also takes the table's font and colors, plus the selection foreground when
        // selected.
        if (component instanceof StyledCell cell) {
          cell.setFont(table.getFont());
          cell.setForeground(table.getForeground());
          cell.setSelected(selected, table.getSelectionForeground());
        }
        return component;
      });
    }
    return builder;
  }
}
