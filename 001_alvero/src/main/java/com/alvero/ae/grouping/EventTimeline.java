/*
 * Draws a seconds axis and one lane per included table, with each event row as a bar from its
 * start time to its end time. Uptime is scaled to pixels right of a fixed label strip. Mouse
 * press, drag and release drive a RangeSelector: dragging sets a pending range painted as a
 * translucent band, and release applies it. mark() stores one table row, which is painted as a
 * highlighted lane and a red line at the event's start. toX and toUptime convert between uptime
 * and pixels using the current width, so results change when the component resizes.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.Column;
import com.alvero.method.EventTable;
import com.alvero.method.IndexIterator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * The events of the included tables over uptime, a lane per table in its color. Dragging picks a
 * time range, which the tab's views then show; a click drops it.
 */
final class EventTimeline extends JComponent {
  private static final int LABEL_WIDTH = 220;
  private static final int LANE_HEIGHT = 18;
  private static final int HEADER_HEIGHT = 22;
  private static final int RIGHT_MARGIN = 10;
  private static final Color RANGE_COLOR = new Color(0x4C, 0x95, 0xD5, 40);

  @NotNull private final AppModel model;
  @NotNull private final TableSet tables;
  @NotNull private final RangeSelector range;
  @Nullable private EventTable markedTable;
  private int markedRow = -1;
  private int dragStart = -1;

  EventTimeline(@NotNull AppModel model, @NotNull TableSet tables, @NotNull RangeSelector range) {
    this.model = model;
    this.tables = tables;
    this.range = range;
    setOpaque(true);
    setBackground(Color.WHITE);
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A press inside the label strip is clamped to its right edge, so a range cannot start
        // before uptime 0.
        dragStart = Math.max(LABEL_WIDTH, e.getX());
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (dragStart >= 0) {
          // Each drag event replaces the pending range with press-point-to-current-point, both
          // converted to uptime.
          range.select(toUptime(dragStart), toUptime(Math.max(LABEL_WIDTH, e.getX())));
          repaint();
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // Movement under 3 pixels counts as a click and clears the range to -1, -1, which paint
        // treats as none. applySelection runs after every release.
        if (dragStart >= 0 && Math.abs(e.getX() - dragStart) < 3) {
          range.select(-1, -1);
        }
        dragStart = -1;
        range.applySelection();
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  /**
   * The included tables, in the order of the events tree.
   */
  @NotNull
  List<EventTable> getLanes() {
    return tables.getTables();
  }

  /**
   * Marks the event's start and scrolls to its lane.
   */
  void mark(@NotNull EventTable table, int row) {
    markedTable = table;
    markedRow = row;
    revalidate();
    repaint();
    List<EventTable> lanes = getLanes();
    for (int lane = 0; lane < lanes.size(); lane++) {
      // Lanes are matched by table id. The scrolled rectangle covers that lane's rows.
      if (lanes.get(lane).id == table.id) {
        scrollRectToVisible(new Rectangle(0, HEADER_HEIGHT + lane * LANE_HEIGHT, 1, LANE_HEIGHT));
      }
    }
  }

  @Override
  public Dimension getPreferredSize() {
    // Height grows with the number of lanes so an enclosing scroll pane can scroll them.
    return new Dimension(800, HEADER_HEIGHT + getLanes().size() * LANE_HEIGHT);
  }

  private long getUptime() {
    // Uptime is at least 1, so the divisions in toX and toUptime never divide by zero.
    return Math.max(1, model.getSession().getUptimeNs());
  }

  private int toX(long uptimeNs) {
    // Example: width 1030 leaves 800 drawable pixels. With 10 s uptime, 5 s maps to 220 + 400 =
    // 620.
    return LABEL_WIDTH + (int) (uptimeNs * (double) (getWidth() - LABEL_WIDTH - RIGHT_MARGIN) / getUptime());
  }

  private long toUptime(int x) {
    // This is the inverse of toX. The max(1, ...) guards a component no wider than the margins.
    return (long) ((x - LABEL_WIDTH) * (double) getUptime() / Math.max(1, getWidth() - LABEL_WIDTH - RIGHT_MARGIN));
  }

  @Override
  protected void paintComponent(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    FontMetrics metrics = g.getFontMetrics();
    long uptime = getUptime();
    // The tick step starts at 1 s and doubles until ticks are at least 80 px apart or the step
    // passes uptime. Example: 800 px over 100 s gives 8 px per second, so the step becomes 16 s at
    // 128 px.
    long stepNs = 1_000_000_000L;
    while (stepNs <= uptime && toX(stepNs) - toX(0) < 80) {
      stepNs *= 2;
    }
    g.setColor(Color.GRAY);
    for (long t = 0; t <= uptime; t += stepNs) {
      int x = toX(t);
      g.drawLine(x, HEADER_HEIGHT - 5, x, getHeight());
      // Labels show whole seconds; integer division drops the fraction.
      g.drawString(t / 1_000_000_000L + " s", x + 2, metrics.getAscent() + 2);
    }
    if (range.getPendingFrom() >= 0) {
      g.setColor(RANGE_COLOR);
      int x = toX(range.getPendingFrom());
      // The band is at least 1 pixel wide, so an empty range still shows.
      g.fillRect(x, HEADER_HEIGHT, Math.max(1, toX(range.getPendingTo()) - x), getHeight());
    }

    List<EventTable> lanes = getLanes();
    for (int lane = 0; lane < lanes.size(); lane++) {
      EventTable table = lanes.get(lane);
      int y = HEADER_HEIGHT + lane * LANE_HEIGHT;
      if (markedTable != null && table.id == markedTable.id) {
        g.setColor(new Color(0xFFF3C4));
        g.fillRect(0, y, getWidth(), LANE_HEIGHT);
      }
      Color color = tables.getCallSiteInfo(table).callSite;
      g.setColor(color);
      g.fillRect(4, y + 4, 10, 10);
      g.setColor(Color.DARK_GRAY);
      g.drawString(table.getName(), 18, y + metrics.getAscent() + 2);
      Column start = table.startTimeColumn;
      // A table without a start-time column shows only its swatch and name.
      if (start == null) {
        continue;
      }
      Column end = table.endTimeColumn;
      g.setColor(color);
      int lastX = -1;
      for (IndexIterator it = table.rows(range); it.hasNext(); ) {
        int row = it.nextIndex();
        int x1 = toX(start.getLong(row));
        // Events without an end column, or shorter than a pixel, are drawn 1 pixel wide.
        int x2 = end != null ? Math.max(x1 + 1, toX(end.getLong(row))) : x1 + 1;
        // A bar is drawn only if it reaches past the right end of the last drawn bar. For example,
        // after [100, 105) a bar [102, 104) is skipped.
        if (x2 > lastX) {
          g.fillRect(x1, y + 3, x2 - x1, LANE_HEIGHT - 6);
          lastX = x2;
        }
      }
    }
    // The red start line is drawn only when the marked row is still within the table's row count.
    if (markedTable != null && markedTable.startTimeColumn != null && markedRow < markedTable.getRowCount()) {
      int x = toX(markedTable.startTimeColumn.getLong(markedRow));
      g.setColor(Color.RED);
      g.drawLine(x, HEADER_HEIGHT, x, getHeight());
    }
  }
}
