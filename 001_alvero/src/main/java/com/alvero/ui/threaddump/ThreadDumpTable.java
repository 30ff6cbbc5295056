package com.alvero.ui.threaddump;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.export.ColumnFactory;
import com.alvero.help.list.SortableList;
import com.alvero.ui.table.Column;
import com.alvero.ui.table.Selection;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.TreeTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table of a thread dump view: columns are added first, then applyUpdate shows each new set
 * of rows, keeping the columns and their sort order.
 */
public final class ThreadDumpTable {
  /**
   * Tells the table's current selection.
   */
  public interface SelectionTracker {
    @NotNull
    Selection current();
  }

  @NotNull private final ArrayList<Column> columns = new ArrayList<>();
  @NotNull private final ArrayList<ColumnBuilder<ThreadDumpElement>> builders = new ArrayList<>();
  @Nullable private Column sortColumn;
  @NotNull private SortableList<ThreadDumpElement> current = SortableList.<ThreadDumpElement>builder().build();
  @Nullable private TreeTable<ThreadDumpElement> table;

  @NotNull
  public ThreadDumpTable addColumn(@NotNull Column column) {
    columns.add(column);
    return this;
  }

  /**
   * Rows are ordered by the column's own order until the user picks another column.
   */
  public void setSortColumn(@NotNull Column column) {
    sortColumn = column;
  }

  /**
   * The tree table of the columns added so far.
   */
  @NotNull
  public TreeTable<ThreadDumpElement> getTreeTable() {
    if (table == null) {
      SortableList<ThreadDumpElement> rows = SortableList.<ThreadDumpElement>builder()
          .rows(() -> asList(current.getNodes()))
          .childrenOf(element -> asList(current.childrenOf(element)))
          .build();
      for (Column column : columns) {
        ColumnBuilder<ThreadDumpElement> builder = column.toColumnBuilder();
        builders.add(builder);
        rows.addColumn(builder);
        if (column == sortColumn) {
          rows.setSorting(builder, false);
        }
      }
      table = new TreeTable<>(rows, rows.getColumns(), null, ColumnFactory.NO_COLUMN);
      table.setRootVisible(true);
    }
    return table;
  }

  public void applyUpdate(@NotNull SortableList.Builder<? extends ThreadDumpElement> update) {
    @SuppressWarnings("unchecked")
    SortableList<ThreadDumpElement> next = (SortableList<ThreadDumpElement>) update.build();
    current = next;
    TreeTable<ThreadDumpElement> treeTable = getTreeTable();
    treeTable.reload();
    if (next.getExpandPolicy() == ExpandPolicy.DEFAULT) {
      for (ThreadDumpElement row : asList(treeTable.getTreeModel().getNodes())) {
        treeTable.expand(row, 1);
      }
    }
  }

  /**
   * The rows shown at the top level.
   */
  @NotNull
  public List<ThreadDumpElement> getRows() {
    return asList(getTreeTable().getTreeModel().getNodes());
  }

  /**
   * The model's node arrays are Object arrays whatever their element type.
   */
  @NotNull
  private static List<ThreadDumpElement> asList(@NotNull Object[] nodes) {
    return Arrays.stream(nodes).map(ThreadDumpElement.class::cast).toList();
  }

  @NotNull
  public SelectionTracker selectionTracker() {
    return () -> {
      ThreadDumpElement lead = getTreeTable().getLeadItem();
      return new Selection(lead == null ? null : () -> lead);
    };
  }
}
