/*
 * Paints the bars the adapter builds and maps mouse points back to bars. rebuild() swaps in a new
 * root and puts the focus on it, and zoomIn and zoomOut move the focus along parent links. Both
 * painting and hit-testing scale weights by the width divided by the focus weight, so the focus
 * bar spans the full width and everything outside it is clipped. Depth 0 is the bottom row, and
 * each deeper level sits ROW_HEIGHT pixels higher.
 */
package com.alvero.ui.flamegraph;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.treeactions.NodeColorizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Paints the bars of a flame graph, the root at the bottom, each call above its caller as wide as
 * its share of the bar in focus.
 */
public final class FlameGraphCanvas extends JComponent {
  /**
   * Pixel height of one level; painting, hit-testing and the preferred height all derive from it.
   */
  static final int ROW_HEIGHT = 18;

  @NotNull private final FlameGraphAdapter<?> adapter;
  /**
   * Null when the adapter's model has no rows; painting then draws only the background and nodeAt
   * gives null.
   */
  @Nullable private FlameGraphNode root;
  /**
   * The bar whose offset maps to x = 0 and whose weight maps to the full width.
   */
  @Nullable private FlameGraphNode focus;
  @Nullable private FlameGraphNode selected;
  @Nullable private NodeColorizer colorizer;
  @NotNull private ColumnFactory columnFactory = new ColumnFactory("Flame graph");

  FlameGraphCanvas(@NotNull FlameGraphAdapter<?> adapter) {
    this.adapter = adapter;
    setOpaque(true);
    setBackground(Color.WHITE);
    // Registering is what makes Swing ask getToolTipText for this component.
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  public void setColorizer(@NotNull NodeColorizer colorizer) {
    this.colorizer = colorizer;
    repaint();
  }

  /**
   * Names what the graph is exported as.
   */
  public void setColumnFactory(@NotNull ColumnFactory columnFactory) {
    this.columnFactory = columnFactory;
  }

  @NotNull
  public ColumnFactory getColumnFactory() {
    return columnFactory;
  }

  /**
   * Builds the bars again from the adapter's model; the focus returns to the root.
   */
  public void rebuild() {
    root = adapter.build();
    // The old focus and selection belong to the discarded bars, so both are reset.
    focus = root;
    selected = null;
    // The preferred height depends on the new tree's depth, so the layout is redone.
    revalidate();
    repaint();
  }

  @Nullable
  public FlameGraphNode getSelectedNode() {
    return selected;
  }

  public void setSelectedNode(@Nullable FlameGraphNode node) {
    selected = node;
    repaint();
  }

  /**
   * The selected bar fills the width.
   */
  public void zoomIn() {
    if (selected != null) {
      focus = selected;
      repaint();
    }
  }

  /**
   * The caller of the bar in focus fills the width.
   */
  public void zoomOut() {
    if (focus != null && focus.getParent() != null) {
      focus = focus.getParent();
      repaint();
    }
  }

  public boolean canZoomOut() {
    return focus != null && focus.getParent() != null;
  }

  /**
   * The bar at the point, null where there is none.
   */
  @Nullable
  public FlameGraphNode nodeAt(int x, int y) {
    FlameGraphNode node = root;
    FlameGraphNode focus = this.focus;
    if (node == null || focus == null || focus.weight <= 0) {
      return null;
    }
    // Counts rows up from the bottom edge: with height 100, y 95 gives 5 / 18 = 0 (the bottom row)
    // and y 60 gives 40 / 18 = 2.
    int depth = (getHeight() - y) / ROW_HEIGHT;
    // Maps x into weight units. For example, with focus offset 200, weight 1000 and width 500, x
    // 250 gives 200 + 500 = 700.
    long at = focus.offset + (long) ((double) x * focus.weight / Math.max(1, getWidth()));
    // Descends one level per step from the root, following the child whose weight range contains
    // the point.
    while (node != null && node.depth < depth) {
      FlameGraphNode next = null;
      for (FlameGraphNode child : node.children) {
        // There is no break, so if several children match, the last one wins.
        if (at >= child.offset && at < child.offset + child.weight) {
          next = child;
        }
      }
      node = next;
    }
    // Null when the descent ends before the row's depth, as when the point is above the tallest
    // bar at that x.
    return node != null && node.depth == depth ? node : null;
  }

  @Override
  public Dimension getPreferredSize() {
    // The width is fixed at 400, and the height is one row per level: a deepest depth of 3 gives 4
    // × 18 = 72 px, and an empty graph gives one row.
    return new Dimension(400, (depthOf(root) + 1) * ROW_HEIGHT);
  }

  private static int depthOf(@Nullable FlameGraphNode node) {
    if (node == null) {
      return 0;
    }
    int depth = node.depth;
    for (FlameGraphNode child : node.children) {
      depth = Math.max(depth, depthOf(child));
    }
    return depth;
  }

  @Override
  public String getToolTipText(@NotNull MouseEvent event) {
    FlameGraphNode node = nodeAt(event.getX(), event.getY());
    if (node == null) {
      return null;
    }
    FlameGraphNode total = root;
    // The percentage is truncated: 333 of 1000 gives 33 %. It is left out when the root weight is
    // not positive.
    String share = total != null && total.weight > 0 ? " (" + node.weight * 100 / total.weight + " %)" : "";
    return textOf(node) + ": " + CountFormat.format(node.weight) + share;
  }

  @NotNull
  private String textOf(@NotNull FlameGraphNode node) {
    return colorizer != null ? colorizer.getText(node) : String.valueOf(node.getValue());
  }

  @Override
  protected void paintComponent(@NotNull Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    FlameGraphNode focus = this.focus;
    if (root == null || focus == null || focus.weight <= 0) {
      return;
    }
    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Pixels per weight unit: width 500 and focus weight 1000 give 0.5.
    paintNode(g, root, focus, (double) getWidth() / focus.weight);
  }

  private void paintNode(@NotNull Graphics g, @NotNull FlameGraphNode node, @NotNull FlameGraphNode focus, double scale) {
    // Both edges are clamped to the component, so bars wider than the focus are cut at 0 and at
    // the width.
    int x = (int) Math.max(0, (node.offset - focus.offset) * scale);
    int right = (int) Math.min(getWidth(), (node.offset + node.weight - focus.offset) * scale);
    // Returning here also skips the bar's children.
    if (right <= 0 || x >= getWidth() || right - x < 1) {
      return;
    }
    int y = getHeight() - (node.depth + 1) * ROW_HEIGHT;
    g.setColor(colorizer != null ? colorizer.getColor(node) : new Color(0xF2A65A));
    // Drawing one pixel short in width and height leaves a gap between neighbouring bars.
    g.fillRect(x, y, right - x - 1, ROW_HEIGHT - 1);
    if (node == selected) {
      g.setColor(Color.BLACK);
      g.drawRect(x, y, right - x - 2, ROW_HEIGHT - 2);
    }
    FontMetrics metrics = g.getFontMetrics();
    String text = textOf(node);
    int room = right - x - 6;
    // The label is drawn only when there is room for more than two 'm' widths; narrower bars stay
    // unlabeled.
    if (room > metrics.charWidth('m') * 2) {
      // Drops one character at a time from the end until the text fits.
      while (!text.isEmpty() && metrics.stringWidth(text) > room) {
        text = text.substring(0, text.length() - 1);
      }
      g.setColor(Color.BLACK);
      g.drawString(text, x + 3, y + ROW_HEIGHT - 5);
    }
    // Children are painted after their parent, on the row above it.
    for (FlameGraphNode child : node.children) {
      paintNode(g, child, focus, scale);
    }
  }
}
