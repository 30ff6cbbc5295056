/*
 * Writes a telemetry chart's data as CSV, one row per timeline point. writeTable first writes the
 * header row while collecting one value function per column. It then calls every function for each
 * index from 0 to the timeline size minus one. The columns are uptime and clock time, then each
 * stats column's main value and, when it has one, its detail.
 */
package com.alvero.help.export;

import com.alvero.Constants;
import com.alvero.annotations.NotNull;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.DetailProvider;
import com.alvero.help.charts.MeasurementUnit;
import com.alvero.help.charts.StatsColumn;
import com.alvero.help.charts.TelemetryChart;
import com.alvero.help.charts.ValueProvider;
import com.alvero.help.timeline.Timeline;
import com.alvero.util.DateFormats;
import com.alvero.util.TextUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.IntFunction;

public final class TableCsvWriter {
  private final TelemetryChart<?> table;
  private final ChartModel<Object> model;
  private final Writer writer;
  private final ArrayList<IntFunction<String>> columns = new ArrayList<>();
  /**
   * Counts the cells written in the current row. Above 0, a comma goes before the next cell;
   * endRow resets it.
   */
  private int columnIndex;

  public TableCsvWriter(@NotNull TelemetryChart<?> table,
                        @NotNull Writer writer) {
    this.table = table;
    //noinspection unchecked
    this.model = (ChartModel<Object>)table.getModel();
    this.writer = writer;
  }

  public void writeTable() {
    addDefaultColumns();
    writeRows();
  }

  private void writeCell(@NotNull String value) {
    try {
      if (columnIndex > 0) {
        writer.append(',');
      }
      writer.append('"').append(value).append('"');
      columnIndex += 1;
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  private void endRow() {
    try {
      writer.append(Constants.LINE_SEPARATOR);
      columnIndex = 0;
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * The header cell and its value function are added together, so the header and every row list
   * their cells in the same order.
   */
  private void addColumn(@NotNull String title, @NotNull IntFunction<String> valueCalculator) {
    writeCell(title);
    columns.add(valueCalculator);
  }

  private void addDefaultColumns() {
    columnIndex = 0;
    Timeline timing = model.getTimeline();
    // Locale.US gives a dot as the decimal separator. "#.##" keeps at most two fraction digits and
    // drops trailing zeros, so 1234.567 becomes "1234.57" and 5.0 becomes "5".
    DecimalFormat mainValueFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
    addColumn("Uptime (ms)", i -> mainValueFormat.format(timing.getUptime(i)));
    addColumn("Clocktime (ISO 8601)", i -> DateFormats.ISO_8601.format(timing.getClockTime(i)));
    // The chart's single unit labels every main-value column.
    String mainValueMeasurementUnit = unitName(table.getUnit());
    for (StatsColumn statsColumn : model.getColumns()) {
      ValueProvider mainValueProvider = statsColumn.getMainValueProvider();
      addColumn(statsColumn.getName() + " (" + mainValueMeasurementUnit + ")",
                i -> mainValueFormat.format(mainValueProvider.get(timing, i)));
      DetailProvider detailValueProvier = statsColumn.getDetailValueProvider();
      if (detailValueProvier != null) {
        addColumn(statsColumn.getName() + " detail", i -> detailValueProvier.get(timing, i));
      }
    }
    endRow();
  }

  @NotNull
  private static String unitName(@NotNull MeasurementUnit unit) {
    switch (unit) {
      case BYTE:
        return "bytes";
      case BYTES_PER_SEC:
        return "bytes per second";
      case NS:
        return "ns";
      case NUMBER:
        return "number";
      case NUMBER_PER_SEC:
        return "number per second";
      case PERCENT:
        return "percents";
      default:
        // Any other unit throws here, so no header is written for such a chart.
        throw new UnsupportedOperationException(unit.name());
    }
  }

  private void writeRows() {
    int size = model.getTimeline().size();
    for (int i = 0; i < size; i++) {
      for (IntFunction<String> column : columns) {
        String value = column.apply(i);
        // Values are escaped via TextUtils before being quoted; header titles are written as they
        // are.
        writeCell(TextUtils.escape(value));
      }
      endRow();
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
