package com.alvero.ui.table.renderers;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Paints the count of the newer of two compared snapshots, in bold.
 */
public final class NewCountRenderer extends CountRenderer {
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    component.setFont(table.getFont().deriveFont(Font.BOLD));
    return component;
  }
}
