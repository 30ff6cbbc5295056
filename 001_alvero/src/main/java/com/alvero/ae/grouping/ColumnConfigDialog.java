/*
 * Builds a dialog grid with one row per event-table column and preset Show and Group-by check
 * boxes. The columns, shown and grouped lists are filled in step, so index i in each refers to the
 * same column. applyTo relies on that alignment to write the chosen keys back into a ColumnState.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.Column;
import com.alvero.method.ColumnProvider;
import com.alvero.method.EventTable;
import com.alvero.ui.DialogPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Picks the columns an event table shows and those its rows are grouped by. A column grouped by is
 * shown too; groups nest in column order.
 */
final class ColumnConfigDialog extends DialogPanel {
  @NotNull private final List<Column> columns = new ArrayList<>();
  @NotNull private final List<JCheckBox> shown = new ArrayList<>();
  @NotNull private final List<JCheckBox> grouped = new ArrayList<>();

  ColumnConfigDialog(@NotNull EventTable table, @NotNull ColumnProvider provider, @NotNull ColumnState state) {
    // Each table column is followed directly by its derived columns, and the extra columns come
    // after all of them.
    for (Column column : table.getColumns()) {
      columns.add(column);
      columns.addAll(provider.getDerivedColumns(column));
    }
    // addColumn drops nulls, so a missing duration, special or marker column gets no row.
    addColumn(table.durationColumn);
    addColumn(provider.getSpecialColumn(table));
    addColumn(provider.getMarkerColumn(table));
    columns.addAll(provider.getSumColumns(table));

    JPanel grid = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // gridx stays RELATIVE, so each add with the same constraints goes to the next cell of the
    // current row. Raising gridy starts a new row.
    c.insets = new Insets(2, 4, 2, 12);
    c.anchor = GridBagConstraints.WEST;
    c.gridy = 0;
    grid.add(new JLabel("Column"), c);
    grid.add(new JLabel("Show"), c);
    grid.add(new JLabel("Group by"), c);
    for (Column column : columns) {
      c.gridy++;
      JCheckBox show = new JCheckBox(null, null, state.isVisible(column.key));
      JCheckBox group = new JCheckBox(null, null, state.isGroupKey(column.key));
      // Ticking Group by also ticks Show. Unticking it leaves Show as it is.
      group.addActionListener(e -> {
        if (group.isSelected()) {
          show.setSelected(true);
        }
      });
      shown.add(show);
      grouped.add(group);
      grid.add(new JLabel(column.getHeader()), c);
      grid.add(show, c);
      grid.add(group, c);
    }
    JScrollPane scroll = new JScrollPane(grid);
    scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    add(scroll, BorderLayout.CENTER);
  }

  private void addColumn(@Nullable Column column) {
    if (column != null) {
      columns.add(column);
    }
  }

  void applyTo(@NotNull ColumnState state) {
    List<String> visible = new ArrayList<>();
    List<String> groupKeys = new ArrayList<>();
    // Index i reads the same column from all three lists, because they were appended together in
    // the constructor.
    for (int i = 0; i < columns.size(); i++) {
      if (shown.get(i).isSelected()) {
        visible.add(columns.get(i).key);
      }
      if (grouped.get(i).isSelected()) {
        groupKeys.add(columns.get(i).key);
      }
    }
    // Group keys keep the dialog's row order, not the order in which boxes were ticked. That row
    // order decides how groups nest.
    state.set(visible, groupKeys);
  }
}
