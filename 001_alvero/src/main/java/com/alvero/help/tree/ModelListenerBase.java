package com.alvero.help.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.StyledCell;
import com.alvero.ui.tree.ChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a check box cell: renderEvent sets the box and text for the row, and a click on the box
 * ends the edit with the box's new state as the value.
 */
public abstract class ModelListenerBase<T> extends AbstractCellEditor implements TableCellEditor {
  @NotNull protected final JCheckBox checkBox = new JCheckBox();
  @NotNull protected final StyledCell writer = new StyledCell();
  @NotNull private final JPanel panel = new JPanel(new BorderLayout());

  protected ModelListenerBase() {
    ColumnBase.layOut(panel, checkBox, writer);
    checkBox.addActionListener(e -> stopCellEditing());
  }

  protected abstract void renderEvent(@NotNull ChangeEvent<? extends T> event);

  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  public Component getTableCellEditorComponent(@NotNull JTable table, @Nullable Object value, boolean selected,
                                               int row, int column) {
    ColumnBase.prepare(panel, writer, table, selected);
    renderEvent(new ChangeEvent<>((T) value, selected, true, false));
    return panel;
  }

  @Override
  @NotNull
  public Object getCellEditorValue() {
    return checkBox.isSelected();
  }
}
