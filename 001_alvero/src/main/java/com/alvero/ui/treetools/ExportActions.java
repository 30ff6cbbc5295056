/*
 * Each export first collects what it needs from the view, with Swing reads done through onEdt, and
 * then writes the file on the calling thread. Tree tables become three parallel arrays: column
 * titles, stripped cell texts and row depths, which the text, CSV, HTML and XML writers turn into
 * their format. exportEvents and exportStacks share an Ancestry: exportEvents marks the frame of
 * every stack cell it writes, so exportStacks must run after it to list those traces.
 */
package com.alvero.ui.treetools;

import com.alvero.Constants;
import com.alvero.ae.grouping.GroupedTreePanel;
import com.alvero.annotations.NotNull;
import com.alvero.help.export.ColumnFactory;
import com.alvero.help.export.ExportFormat;
import com.alvero.help.export.LabelExporter;
import com.alvero.help.export.StackTraceExporter;
import com.alvero.method.AppModel;
import com.alvero.method.Column;
import com.alvero.method.EventTable;
import com.alvero.method.IndexIterator;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.settings.Settings;
import com.alvero.ui.summary.SummaryPanel;
import com.alvero.ui.tree.TreeTable;
import com.alvero.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Writes views into files: a tree table in one of the export formats, the summary as text, the
 * event tables of a session as CSV with the stack traces their rows end in. Views are read on the
 * event thread.
 */
public final class ExportActions {
  /**
   * Two spaces per tree level, used for text and CSV first-cell indentation and XML nesting; its
   * length also feeds the text column widths.
   */
  private static final String INDENT = "  ";

  private ExportActions() {
  }

  /**
   * The visible columns in the order shown, one line or element per row; a table whose column
   * factory is in tree mode is expanded fully first and its rows keep their depth.
   */
  public static void exportTable(@NotNull TreeTable<?> table, @NotNull ExportFormat format, @NotNull File file,
                                 @NotNull Settings settings) throws IOException {
    ColumnFactory columnFactory = table.getColumnFactory();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String[]> cells = new ArrayList<>();
    ArrayList<Integer> depths = new ArrayList<>();
    // All table reads, expandAll included, happen in one event-thread task, so the row count and
    // the cell texts come from the same table state.
    onEdt(() -> {
      if (columnFactory.treeMode) {
        // Expanding before rows are counted makes getRowCount include every descendant row.
        table.expandAll();
      }
      int columnCount = table.getColumnCount();
      for (int i = 0; i < columnCount; i++) {
        titles.add(table.getColumnName(i));
      }
      for (int row = 0; row < table.getRowCount(); row++) {
        String[] rowCells = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
          // i is the view index, so cells follow the shown order, while getCellText takes the
          // model index; strip drops leading and trailing whitespace.
          rowCells[i] = table.getCellText(row, table.convertColumnIndexToModel(i)).strip();
        }
        cells.add(rowCells);
        // Flat tables give every row depth 0, so no writer indents them.
        depths.add(columnFactory.treeMode ? table.getRowDepth(row) : 0);
      }
    });
    String[] columnTitles = titles.toArray(new String[0]);
    String[][] rows = cells.toArray(new String[0][]);
    int[] rowDepths = depths.stream().mapToInt(Integer::intValue).toArray();
    try (Writer writer = Files.newBufferedWriter(file.toPath(), TextUtils.UTF_8)) {
      switch (format) {
        case TXT -> writeText(writer, columnTitles, rows, rowDepths);
        case CSV -> writeCsv(writer, columnTitles, rows, rowDepths);
        case HTML -> writeHtml(writer, columnFactory.title, columnTitles, rows, rowDepths);
        case XML -> writeXml(writer, columnFactory.title, columnTitles, rows, rowDepths);
      }
    }
  }

  /**
   * The summary's labeled values, one "section: label value" line each; it is text in every format.
   */
  public static void exportSummary(@NotNull SummaryPanel panel, @NotNull ExportFormat format, @NotNull File file,
                                   @NotNull Settings settings) throws IOException {
    StringWriter text = new StringWriter();
    // The panel is read into memory on the event thread, and the file is then written in one call.
    onEdt(() -> new LabelExporter(panel).export(text));
    Files.writeString(file.toPath(), text.toString(), TextUtils.UTF_8);
  }

  /**
   * Every row of the table with its record number; a stack cell holds the frame its trace ends in,
   * which is marked in stacks for {@link #exportStacks}.
   */
  public static void exportEvents(@NotNull EventTable table, @NotNull AppModel model, @NotNull File file,
                                  @NotNull Ancestry stacks) throws IOException {
    // A copy, so appending the duration column leaves the table's own list unchanged; when
    // present, duration is the last column.
    List<Column> columns = new ArrayList<>(table.getColumns());
    if (table.durationColumn != null) {
      columns.add(table.durationColumn);
    }
    try (Writer writer = Files.newBufferedWriter(file.toPath(), TextUtils.UTF_8)) {
      ArrayList<String> cells = new ArrayList<>();
      cells.add("Row");
      for (Column column : columns) {
        cells.add(column.getHeader());
      }
      // Lines use depth 0, so no CSV cell here is indented.
      writeCsvLine(writer, cells, 0);
      for (IndexIterator it = table.allRows(); it.hasNext(); ) {
        int row = it.nextIndex();
        cells.clear();
        // allRows yields row indices; getRowNumber turns each into the record number of the first
        // cell.
        cells.add(Integer.toString(table.getRowNumber(row)));
        for (Column column : columns) {
          cells.add(eventCell(table, column, row, model, stacks));
        }
        writeCsvLine(writer, cells, 0);
      }
    }
  }

  /**
   * One row per frame marked in stacks, with the stack trace that ends in it.
   */
  public static void exportStacks(@NotNull ProfilingSession session, @NotNull Ancestry stacks, @NotNull File file)
    throws IOException {
    try (Writer writer = Files.newBufferedWriter(file.toPath(), TextUtils.UTF_8)) {
      new StackTraceExporter(session, stacks).export(writer);
    }
  }

  @NotNull
  private static String eventCell(@NotNull EventTable table, @NotNull Column column, int row, @NotNull AppModel model,
                                  @NotNull Ancestry stacks) {
    // Every column is read as a long first; the checks below pick its output by column kind, in
    // this order.
    long value = GroupedTreePanel.getValue(row, column, table);
    if (column == table.stackColumn) {
      // Zero or negative means no stack: the cell stays empty and nothing is marked.
      if (value <= 0) {
        return "";
      }
      // Marks the frame id so exportStacks later writes its trace; the id itself becomes the cell
      // text.
      stacks.mark((int) value);
      return Long.toString(value);
    }
    if (column.isTimestamp()) {
      // Integer division, so 2,500,000 becomes 2; a negative value writes an empty cell.
      return value < 0 ? "" : Long.toString(value / 1_000_000);
    }
    if (column.isText() || column.isThreadColumn()) {
      return GroupedTreePanel.formatValue(value, column, table, model);
    }
    return Long.toString(value);
  }

  private static void writeText(@NotNull Writer writer, @NotNull String[] titles, @NotNull String[][] cells,
                                @NotNull int[] depths) throws IOException {
    // A column's width is the longest of its title and cells, with column 0 counting the row's
    // indent: depth 3 and cell "run" need 3 * 2 + 3 = 9.
    int[] widths = new int[titles.length];
    for (int i = 0; i < titles.length; i++) {
      widths[i] = titles[i].length();
      for (int row = 0; row < cells.length; row++) {
        int indent = i == 0 ? depths[row] * INDENT.length() : 0;
        widths[i] = Math.max(widths[i], indent + cells[row][i].length());
      }
    }
    writeTextLine(writer, titles, widths, 0);
    for (int row = 0; row < cells.length; row++) {
      writeTextLine(writer, cells[row], widths, depths[row]);
    }
  }

  private static void writeTextLine(@NotNull Writer writer, @NotNull String[] cells, @NotNull int[] widths, int depth)
    throws IOException {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < cells.length; i++) {
      // start is where the padded width is measured from: after the two-space gap for later
      // columns, but before the indent for the first, so the indent counts toward column 0's
      // width.
      int start = line.length();
      if (i > 0) {
        line.append("  ");
        start = line.length();
      } else {
        line.append(INDENT.repeat(depth));
      }
      line.append(cells[i]);
      if (i < cells.length - 1) {
        // Pads every cell but the last to its width, so a cell of length 4 in a width-9 column
        // gets 5 spaces; stripTrailing then removes spaces left at the line's end.
        TextUtils.appendRepeated(line, ' ', widths[i] - (line.length() - start));
      }
    }
    writer.write(line.toString().stripTrailing());
    writer.write(Constants.LINE_SEPARATOR);
  }

  private static void writeCsv(@NotNull Writer writer, @NotNull String[] titles, @NotNull String[][] cells,
                               @NotNull int[] depths) throws IOException {
    writeCsvLine(writer, List.of(titles), 0);
    for (int row = 0; row < cells.length; row++) {
      writeCsvLine(writer, List.of(cells[row]), depths[row]);
    }
  }

  /**
   * Every cell quoted, with its quotes doubled; the first cell indented by depth.
   */
  private static void writeCsvLine(@NotNull Writer writer, @NotNull List<String> cells, int depth) throws IOException {
    for (int i = 0; i < cells.size(); i++) {
      if (i > 0) {
        writer.write(',');
      }
      // The indent goes inside the quotes, so it stays part of the first value.
      String cell = i == 0 ? INDENT.repeat(depth) + cells.get(i) : cells.get(i);
      writer.write('"' + TextUtils.escape(cell) + '"');
    }
    writer.write(Constants.LINE_SEPARATOR);
  }

  private static void writeHtml(@NotNull Writer writer, @NotNull String title, @NotNull String[] titles,
                                @NotNull String[][] cells, @NotNull int[] depths) throws IOException {
    writer.write("<!DOCTYPE html>" + Constants.LINE_SEPARATOR);
    writer.write("<html><head><meta charset=\"UTF-8\"><title>" + escapeXml(title) + "</title></head><body>"
                 + Constants.LINE_SEPARATOR);
    writer.write("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">" + Constants.LINE_SEPARATOR);
    writer.write("<tr>");
    for (String columnTitle : titles) {
      writer.write("<th>" + escapeXml(columnTitle) + "</th>");
    }
    writer.write("</tr>" + Constants.LINE_SEPARATOR);
    for (int row = 0; row < cells.length; row++) {
      writer.write("<tr>");
      for (int i = 0; i < titles.length; i++) {
        // Only the first cell is indented: 16 pixels per level plus the 2 of cellpadding, so depth
        // 2 gives 34px; depth-0 rows get no style.
        String style = i == 0 && depths[row] > 0 ? " style=\"padding-left:" + (depths[row] * 16 + 2) + "px\"" : "";
        writer.write("<td" + style + ">" + escapeXml(cells[row][i]) + "</td>");
      }
      writer.write("</tr>" + Constants.LINE_SEPARATOR);
    }
    writer.write("</table></body></html>" + Constants.LINE_SEPARATOR);
  }

  /**
   * A row element per row with a cell element per column; in a tree a row holds its children's
   * rows after its cells.
   */
  private static void writeXml(@NotNull Writer writer, @NotNull String title, @NotNull String[] titles,
                               @NotNull String[][] cells, @NotNull int[] depths) throws IOException {
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Constants.LINE_SEPARATOR);
    writer.write("<table title=\"" + escapeXml(title) + "\">" + Constants.LINE_SEPARATOR);
    // Counts row elements still open because the rows that follow are their descendants.
    int open = 0;
    for (int row = 0; row < cells.length; row++) {
      // Closes open rows down to the current row's depth, so going from a leaf at depth 2 to a row
      // at depth 0 first writes two closing tags.
      for (; open > depths[row]; open--) {
        writer.write(INDENT.repeat(open) + "</row>" + Constants.LINE_SEPARATOR);
      }
      writer.write(INDENT.repeat(open + 1) + "<row>");
      for (int i = 0; i < titles.length; i++) {
        writer.write("<cell column=\"" + escapeXml(titles[i]) + "\">" + escapeXml(cells[row][i]) + "</cell>");
      }
      // A row stays open only when the next row is deeper; it is closed later by the loop above or
      // by the one after the last row.
      boolean hasChildren = row + 1 < cells.length && depths[row + 1] > depths[row];
      if (hasChildren) {
        open++;
        writer.write(Constants.LINE_SEPARATOR);
      } else {
        writer.write("</row>" + Constants.LINE_SEPARATOR);
      }
    }
    // Closes the rows still open after the last row.
    for (; open > 0; open--) {
      writer.write(INDENT.repeat(open) + "</row>" + Constants.LINE_SEPARATOR);
    }
    writer.write("</table>" + Constants.LINE_SEPARATOR);
  }

  /**
   * Runs read on the event thread after the events queued before, so views read there show the
   * data their subscriptions were given.
   */
  private static void onEdt(@NotNull Runnable read) {
    // On the event thread invokeAndWait would throw, so the task runs directly.
    if (SwingUtilities.isEventDispatchThread()) {
      read.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(read);
    } catch (InvocationTargetException e) {
      // Rethrows what the task threw: Errors and unchecked exceptions unchanged, anything else
      // wrapped in IllegalStateException.
      if (e.getCause() instanceof Error error) {
        throw error;
      }
      throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before failing, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  @NotNull
  private static String escapeXml(@NotNull String text) {
    // The ampersand is replaced first, or the & of the later entities would be escaped again;
    // quotes are escaped because the text also goes into attribute values.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
