/*
 * Shows a titled telemetry chart and, when interactive, a readout for the sample nearest the
 * mouse. The mouse listeners store the pointer's x in mouseX and repaint the chart. PointReadout
 * reads mouseX while painting, and mouseX returns to -1 when the mouse leaves. setModel attaches
 * the readout overlay to each model the chart is given.
 */
package com.alvero.ui.telemetry;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.TitleLabel;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.ChartOverlay;
import com.alvero.help.charts.DetailProvider;
import com.alvero.help.charts.StatsColumn;
import com.alvero.help.charts.TelemetryChart;
import com.alvero.help.telemetry.TelemetryView;
import com.alvero.help.timeline.Timeline;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Disposables;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One telemetry chart under its title. An interactive panel shows the values of the point under
 * the mouse.
 */
public final class TelemetryPanel extends JPanel {
  @NotNull private final TelemetryChart<ProfilingSession> chart;
  /**
   * Stays -1 while the mouse is outside the chart, or always when the panel is not interactive.
   */
  private int mouseX = -1;

  public TelemetryPanel(@NotNull String title, @NotNull TelemetryChart<ProfilingSession> chart, boolean interactive) {
    super(new BorderLayout());
    this.chart = chart;
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    add(new TitleLabel(title), BorderLayout.NORTH);
    add(chart, BorderLayout.CENTER);
    if (interactive) {
      MouseAdapter mouse = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
          mouseX = e.getX();
          chart.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
          mouseX = -1;
          chart.repaint();
        }
      };
      chart.addMouseListener(mouse);
      chart.addMouseMotionListener(mouse);
    }
  }

  /**
   * The charts of the model's sessions, one panel each, for a session tab.
   */
  @NotNull
  public static JComponent create(@NotNull AppResources resources, @NotNull AppModel model, boolean interactive) {
    // The lambda builds a TelemetryView from the sessions that Disposables.create hands it.
    return Disposables.create(model, sessions -> new TelemetryView(resources, model, sessions, interactive));
  }

  @NotNull
  public TelemetryChart<ProfilingSession> getChart() {
    return chart;
  }

  /**
   * Shows the model, with the readout of the point under the mouse when the panel is interactive.
   */
  public void setModel(@NotNull ChartModel<ProfilingSession> model) {
    chart.setModel(model.withOverlay(new PointReadout()));
  }

  private final class PointReadout implements ChartOverlay {
    @Override
    public void paint(@NotNull Graphics2D g, @NotNull TelemetryChart<?> chart) {
      Timeline timeline = chart.getModel().getTimeline();
      Rectangle area = chart.getPlotArea();
      // Nothing is drawn when mouseX lies outside the plot area horizontally or the timeline has
      // no samples.
      if (mouseX < area.x || mouseX > area.x + area.width || timeline.size() == 0) {
        return;
      }
      // A linear scan finds the sample whose screen x is closest to the mouse. On a tie the
      // earlier sample is kept, because the comparison is strict.
      int nearest = 0;
      for (int i = 1; i < timeline.size(); i++) {
        if (Math.abs(chart.toX(timeline.getUptime(i)) - mouseX) < Math.abs(chart.toX(timeline.getUptime(nearest)) - mouseX)) {
          nearest = i;
        }
      }
      int x = chart.toX(timeline.getUptime(nearest));
      g.setColor(Color.GRAY);
      g.drawLine(x, area.y, x, area.y + area.height);

      List<String> lines = new ArrayList<>();
      // Uptime is divided by 1000 and shown with one decimal, so 12345 becomes "12.3 s". Each
      // column then adds a line with its main value in the chart's unit and, if present, its
      // detail value in parentheses.
      lines.add(String.format("%.1f s", timeline.getUptime(nearest) / 1000.0));
      for (StatsColumn column : chart.getModel().getColumns()) {
        String line = column.getName() + ": " + chart.getUnit().format(column.getMainValueProvider().get(timeline, nearest));
        DetailProvider detail = column.getDetailValueProvider();
        lines.add(detail != null ? line + " (" + detail.get(timeline, nearest) + ")" : line);
      }
      FontMetrics metrics = g.getFontMetrics();
      int width = 0;
      for (String line : lines) {
        width = Math.max(width, metrics.stringWidth(line));
      }
      // Each line takes one font line height, plus 6 pixels of padding for the whole box.
      int height = lines.size() * metrics.getHeight() + 6;
      // The box sits 8 pixels right of the marker unless it would pass the plot's right edge, in
      // which case it flips left. With area.x 0, width 400, x 350 and text width 80, the sum
      // 350+8+80+8=446 exceeds 400. So left is 350-80-16=254, and the 88-pixel box ends 8 pixels
      // before the marker.
      int left = x + 8 + width + 8 > area.x + area.width ? x - width - 16 : x + 8;
      g.setColor(new Color(255, 255, 225));
      g.fillRect(left, area.y + 4, width + 8, height);
      g.setColor(Color.GRAY);
      g.drawRect(left, area.y + 4, width + 8, height);
      g.setColor(Color.BLACK);
      for (int i = 0; i < lines.size(); i++) {
        // The first baseline is the ascent below a point 2 pixels inside the box top, and each
        // following line steps down one line height.
        g.drawString(lines.get(i), left + 4, area.y + 6 + metrics.getAscent() + i * metrics.getHeight());
      }
    }
  }
}
