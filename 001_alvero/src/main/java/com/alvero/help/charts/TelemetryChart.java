/*
 * Paints a model's series as lines inside a plot area inset from the component's edges. The x axis
 * spans the model's time range and the y axis runs from 0 to getMaxValue. It paints in this order:
 * background, selection band, grid and value labels, frame and range labels, clipped lines,
 * legend, and the overlay last. setModel swaps the model and repaints; the chart itself never
 * changes the model. getPlotArea, toX and colorOf are public, so an overlay can place marks in the
 * chart's own coordinates and colours.
 */
package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.help.export.ColumnFactory;
import com.alvero.help.timeline.Timeline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * A line chart of a model's series over uptime, with the value axis in the chart's unit.
 *
 * @param <T> what the model's values are read from
 */
public final class TelemetryChart<T> extends JComponent {
  /**
   * Colours repeat through colorOf, so a fifth series reuses the first colour.
   */
  private static final Color[] SERIES_COLORS = {
      new Color(0x4C95D5), new Color(0xE07B39), new Color(0x3FA34D), new Color(0x9A5BC4)};
  private static final Color GRID_COLOR = new Color(0xE4E4E4);
  private static final Color SELECTION_COLOR = new Color(0x4C, 0x95, 0xD5, 50);
  /**
   * The left margin leaves room for the value labels, and the bottom margin for the uptime labels.
   */
  private static final int LEFT = 70;
  private static final int RIGHT = 10;
  private static final int TOP = 8;
  private static final int BOTTOM = 20;

  @NotNull private ChartModel<T> model;
  @NotNull private final MeasurementUnit unit;
  @NotNull private final ColumnFactory descriptor;

  public TelemetryChart(@NotNull ChartModel<T> model, @NotNull MeasurementUnit unit, @NotNull ColumnFactory descriptor) {
    this.model = model;
    this.unit = unit;
    this.descriptor = descriptor;
    setPreferredSize(new Dimension(600, 170));
    setOpaque(true);
    setBackground(Color.WHITE);
  }

  @NotNull
  public ChartModel<T> getModel() {
    return model;
  }

  public void setModel(@NotNull ChartModel<T> model) {
    this.model = model;
    repaint();
  }

  @NotNull
  public MeasurementUnit getUnit() {
    return unit;
  }

  /**
   * Names the chart for export.
   */
  @NotNull
  public ColumnFactory getDescriptor() {
    return descriptor;
  }

  /**
   * Where the lines are drawn.
   */
  @NotNull
  public Rectangle getPlotArea() {
    // Width and height are at least 1 for a small component. At width 600, the area is 600 - 70 -
    // 10 = 520 wide.
    return new Rectangle(LEFT, TOP, Math.max(1, getWidth() - LEFT - RIGHT), Math.max(1, getHeight() - TOP - BOTTOM));
  }

  /**
   * The x of an uptime within the plot area.
   */
  public int toX(long uptime) {
    Rectangle area = getPlotArea();
    TimeRange range = model.getTimeRange();
    // The length is at least 1 ms, so the 0-to-0 range of an empty timeline cannot divide by zero.
    // With a range of 0 to 10000, a width of 520 and an uptime of 5000, x is 70 + 260 = 330.
    long length = Math.max(1, range.getEnd() - range.getStart());
    return area.x + (int) ((uptime - range.getStart()) * area.width / length);
  }

  /**
   * The top of the value axis: a tenth above the largest value of all series, at least 1.
   */
  public double getMaxValue() {
    Timeline timeline = model.getTimeline();
    double max = 1;
    for (StatsColumn column : model.getColumns()) {
      for (int i = 0; i < timeline.size(); i++) {
        // Scans every point of every series on each call; paintComponent calls it once per paint.
        max = Math.max(max, column.getMainValueProvider().get(timeline, i));
      }
    }
    // For example, a largest value of 50 gives a top of 55. If all values are under 1, the top is
    // 1.1.
    return max * 1.1;
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    // Paints on a copy, so the hint, stroke and clip set here do not reach the caller's Graphics.
    // The copy is disposed at the end.
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    Rectangle area = getPlotArea();
    Timeline timeline = model.getTimeline();
    double max = getMaxValue();
    FontMetrics metrics = g.getFontMetrics();

    RangeSelection selection = model.getSelection();
    // Skips an empty selection, where first is greater than last. A selection of one point still
    // gets a band 1 pixel wide.
    if (selection != null && selection.first <= selection.last) {
      int x1 = toX(timeline.getUptime(selection.first));
      int x2 = toX(timeline.getUptime(selection.last));
      g.setColor(SELECTION_COLOR);
      g.fillRect(x1, area.y, Math.max(1, x2 - x1), area.height);
    }

    boolean decorated = model.getDecorations().gridAndLegend;
    for (int step = 0; step <= 4; step++) {
      // Five levels at 0, 1/4, 1/2, 3/4 and the full height. With a height of 142, step 1 gives y
      // = 8 + 142 - 35 = 115.
      int y = area.y + area.height - area.height * step / 4;
      if (decorated) {
        g.setColor(GRID_COLOR);
        g.drawLine(area.x, y, area.x + area.width, y);
      }
      g.setColor(Color.DARK_GRAY);
      String label = unit.format(max * step / 4);
      // Right-aligns each value label 6 pixels left of the plot area.
      g.drawString(label, area.x - 6 - metrics.stringWidth(label), y + metrics.getAscent() / 2);
    }
    g.setColor(Color.GRAY);
    g.drawRect(area.x, area.y, area.width, area.height);
    TimeRange range = model.getTimeRange();
    g.setColor(Color.DARK_GRAY);
    g.drawString(formatUptime(range.getStart()), area.x, area.y + area.height + metrics.getAscent() + 2);
    String end = formatUptime(range.getEnd());
    g.drawString(end, area.x + area.width - metrics.stringWidth(end), area.y + area.height + metrics.getAscent() + 2);

    List<StatsColumn> columns = model.getColumns();
    g.setStroke(new BasicStroke(1.5f));
    Shape savedClip = g.getClip();
    // Clips one pixel beyond the area, so lines on the frame's right and bottom edges still show.
    // Points outside the time range are cut off.
    g.clipRect(area.x, area.y, area.width + 1, area.height + 1);
    for (int c = 0; c < columns.size(); c++) {
      ValueProvider values = columns.get(c).getMainValueProvider();
      Path2D.Double line = new Path2D.Double();
      for (int i = 0; i < timeline.size(); i++) {
        double x = toX(timeline.getUptime(i));
        // A value of 0 lies on the bottom edge, and a value equal to max lies on the top edge.
        double y = area.y + area.height - values.get(timeline, i) * area.height / max;
        if (i == 0) {
          line.moveTo(x, y);
        } else {
          line.lineTo(x, y);
        }
      }
      g.setColor(colorOf(c));
      g.draw(line);
    }
    // Restores the clip, so the legend and overlay can paint outside the plot area.
    g.setClip(savedClip);

    if (decorated) {
      int x = area.x + 8;
      for (int c = 0; c < columns.size(); c++) {
        g.setColor(colorOf(c));
        g.fillRect(x, area.y + 6, 10, 10);
        g.setColor(Color.DARK_GRAY);
        g.drawString(columns.get(c).getName(), x + 14, area.y + 6 + metrics.getAscent() - 2);
        // Moves past the swatch, the gaps and the name's width, so entries do not overlap.
        x += 30 + metrics.stringWidth(columns.get(c).getName());
      }
    }

    ChartOverlay overlay = model.getOverlay();
    if (overlay != null) {
      overlay.paint(g, this);
    }
    g.dispose();
  }

  @NotNull
  public static Color colorOf(int series) {
    return SERIES_COLORS[series % SERIES_COLORS.length];
  }

  @NotNull
  private static String formatUptime(long ms) {
    // Shows minutes and seconds without wrapping into hours. For example, 125000 gives "2:05" and
    // 3700000 gives "61:40".
    return String.format("%d:%02d", ms / 60_000, ms / 1000 % 60);
  }
}
