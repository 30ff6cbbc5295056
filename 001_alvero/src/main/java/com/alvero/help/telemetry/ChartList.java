/*
 * Lays out telemetry charts in a two-column grid and keeps one panel per title. A repeated show
 * call with a known title swaps in the new model instead of adding a panel. TelemetryView calls
 * show for each chart of a session, then calls complete, which fills the charts future. Later
 * complete calls change nothing, because a CompletableFuture completes only once.
 */
package com.alvero.help.telemetry;

import com.alvero.annotations.NotNull;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.MeasurementUnit;
import com.alvero.help.charts.TelemetryChart;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.ProfilingSession;
import com.alvero.ui.telemetry.TelemetryPanel;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

/**
 * The charts of a telemetry view, two a row, each kept by title and given new data as sessions
 * come.
 */
public final class ChartList extends JPanel {
  private final boolean interactive;
  /**
   * Insertion order is kept, so the list handed to the future follows the order in which the
   * charts were first added.
   */
  @NotNull private final LinkedHashMap<String, TelemetryPanel> panels = new LinkedHashMap<>();
  @NotNull private final CompletableFuture<List<TelemetryPanel>> chartsFuture = new CompletableFuture<>();

  ChartList(boolean interactive) {
    super(new GridLayout(0, 2));
    this.interactive = interactive;
  }

  /**
   * Completes with the charts of the first session shown.
   */
  @NotNull
  public CompletableFuture<List<TelemetryPanel>> getChartsFuture() {
    return chartsFuture;
  }

  void show(@NotNull String title, @NotNull MeasurementUnit unit, @NotNull ChartModel<ProfilingSession> model) {
    TelemetryPanel panel = panels.get(title);
    if (panel == null) {
      panel = new TelemetryPanel(title, new TelemetryChart<>(model, unit, new ColumnFactory(title)), interactive);
      panels.put(title, panel);
      add(panel);
      // Revalidate so the grid lays out the panel that was just added.
      revalidate();
    }
    panel.setModel(model);
  }

  void complete() {
    chartsFuture.complete(new ArrayList<>(panels.values()));
  }
}
