/*
 * Renders every cell with one reused panel that holds a check box on the left and styled text
 * beside it. For each cell, prepare restyles the text from the table's font and colors and sets
 * the panel's selected or normal background. renderValue then fills the box and text for the row's
 * value. layOut and prepare are package static, so an editor can build the same look.
 */
package com.alvero.help.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.StyledCell;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Paints a cell as a check box followed by text; renderValue sets both for a row.
 */
public abstract class ColumnBase<T> implements TableCellRenderer {
  @NotNull protected final JCheckBox checkBox = new JCheckBox();
  @NotNull protected final StyledCell writer = new StyledCell();
  @NotNull private final JPanel panel = new JPanel(new BorderLayout());

  protected ColumnBase() {
    layOut(panel, checkBox, writer);
  }

  protected abstract void renderValue(@NotNull T node);

  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  public Component getTableCellRendererComponent(@NotNull JTable table, @Nullable Object value, boolean selected,
                                                 boolean focused, int row, int column) {
    prepare(panel, writer, table, selected);
    renderValue((T) value);
    return panel;
  }

  static void layOut(@NotNull JPanel panel, @NotNull JCheckBox checkBox, @NotNull StyledCell writer) {
    // Both children are transparent so the panel background, set per cell in prepare, shows behind
    // them.
    checkBox.setOpaque(false);
    writer.setOpaque(false);
    panel.add(checkBox, BorderLayout.WEST);
    panel.add(writer, BorderLayout.CENTER);
  }

  static void prepare(@NotNull JPanel panel, @NotNull StyledCell writer, @NotNull JTable table, boolean selected) {
    writer.reset();
    writer.setFont(table.getFont());
    writer.setForeground(table.getForeground());
    writer.setSelected(selected, table.getSelectionForeground());
    panel.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
  }
}
