/*
 * `perform` takes the current table from the subclass, builds a filter, asks for a target file and
 * streams `export` into it as UTF-8. `export` writes a header line and then one line per row that
 * the filter's iterator yields. `cellText` turns each value into text, and `writeLine` quotes
 * every cell.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.Column;
import com.alvero.method.EventFilter;
import com.alvero.method.EventTable;
import com.alvero.method.IndexIterator;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Exports the rows of the current event table that a filter picks as CSV: the row number and
 * every column, times in milliseconds; with call sites, each row's full stack trace too.
 */
abstract class SnapshotAction extends ActionItem {
  @NotNull private final AppModel model;
  private final boolean includeCallSites;

  protected SnapshotAction(@NotNull AppResources resources, @NotNull AppModel model, @NotNull TimelinePanel timeline,
                           boolean includeCallSites) {
    this.model = model;
    this.includeCallSites = includeCallSites;
    setTitle(includeCallSites ? "Export Selected Events with Stack Traces..." : "Export Selected Events...");
  }

  @Nullable
  protected abstract EventTable getCurrentState();

  @NotNull
  protected abstract EventFilter createFilter(boolean includeCallSites);

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(getCurrentState() != null);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    EventTable table = getCurrentState();
    if (table == null) {
      return;
    }
    EventFilter filter = createFilter(includeCallSites);
    JFileChooser chooser = new JFileChooser();
    // The suggested name comes from the table's name plus ".csv"; cancelling the dialog writes
    // nothing.
    chooser.setSelectedFile(new File(new ColumnFactory(table.getName()).getFileName() + ".csv"));
    if (chooser.showSaveDialog(context.getComponent()) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    try (Writer writer = Files.newBufferedWriter(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8)) {
      export(table, filter, writer);
    } catch (IOException e) {
      // Write errors become an unchecked `SnapshotException` naming the file; the writer is closed
      // first by try-with-resources, and whatever was already written stays in the file.
      throw new SnapshotException("Cannot write " + chooser.getSelectedFile() + ": " + e.getMessage(), e);
    }
  }

  void export(@NotNull EventTable table, @NotNull EventFilter filter, @NotNull Writer writer) throws IOException {
    // A copy, so that appending the duration column leaves the table's own column list as it is.
    List<Column> columns = new ArrayList<>(table.getColumns());
    if (table.durationColumn != null) {
      columns.add(table.durationColumn);
    }
    List<String> cells = new ArrayList<>();
    cells.add("Row");
    for (Column column : columns) {
      cells.add(column.getHeader());
    }
    // The stack trace column comes last in the header and in every row, so each line has the same
    // number of cells.
    if (includeCallSites) {
      cells.add("Stack trace");
    }
    writeLine(writer, cells);
    for (IndexIterator it = table.rows(filter); it.hasNext(); ) {
      int row = it.nextIndex();
      cells.clear();
      // The first cell is the table's row number for the index, not the position in the export.
      cells.add(Integer.toString(table.getRowNumber(row)));
      for (Column column : columns) {
        cells.add(cellText(table, column, row));
      }
      if (includeCallSites) {
        // `strip` drops the trailing newline of the last frame; the newlines between frames stay
        // inside the quoted cell.
        cells.add(ObjectRowLoader.formatStack(model.getSession(), table.frameOf(row)).strip());
      }
      writeLine(writer, cells);
    }
  }

  @NotNull
  private String cellText(@NotNull EventTable table, @NotNull Column column, int row) {
    long value = GroupedTreePanel.getValue(row, column, table);
    if (column.isTimestamp()) {
      // Nanoseconds become whole milliseconds by truncating division, so 2,499,999 gives "2"; a
      // timestamp of `NO_ID` gives an empty cell.
      return value == GroupedTreePanel.NO_ID ? "" : Long.toString(value / 1_000_000);
    }
    // Text, thread and stack columns get their display text; every other column is written as its
    // raw number.
    if (column.isText() || column.isThreadColumn() || column == table.stackColumn) {
      return GroupedTreePanel.formatValue(value, column, table, model);
    }
    return Long.toString(value);
  }

  private static void writeLine(@NotNull Writer writer, @NotNull List<String> cells) throws IOException {
    for (int i = 0; i < cells.size(); i++) {
      if (i > 0) {
        writer.write(',');
      }
      // Each cell is quoted and inner quotes are doubled: a"b is written as "a""b". Lines end with
      // a bare '\n'.
      writer.write('"' + cells.get(i).replace("\"", "\"\"") + '"');
    }
    writer.write('\n');
  }
}
