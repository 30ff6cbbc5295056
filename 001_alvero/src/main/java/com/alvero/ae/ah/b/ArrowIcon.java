/*
 * Paints a solid anti-aliased triangle inside a width-by-height box at the given origin, pointing
 * right or down. The icon's reported size is exactly the width and height given to the
 * constructor.
 */
package com.alvero.ae.ah.b;

import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A filled triangle of width x height that points in the given direction.
 */
public final class ArrowIcon implements Icon {
  public enum Direction {RIGHT, BOTTOM}

  @NotNull
  private final Color color;
  @NotNull
  private final Direction direction;
  private final int width;
  private final int height;

  public ArrowIcon(@NotNull Color color, @NotNull Direction direction, int width, int height) {
    this.color = color;
    this.direction = direction;
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Polygon triangle = new Polygon();
    // RIGHT puts the tip at the middle of the right edge: width 8 and height 10 at (0,0) give the
    // points (0,0), (8,5) and (0,10).
    if (direction == Direction.RIGHT) {
      triangle.addPoint(x, y);
      triangle.addPoint(x + width, y + height / 2);
      triangle.addPoint(x, y + height);
    }
    else {
      triangle.addPoint(x, y);
      triangle.addPoint(x + width, y);
      triangle.addPoint(x + width / 2, y + height);
    }
    // Drawing on a copy keeps the anti-aliasing hint and the color from leaking into the caller's
    // Graphics; dispose releases the copy.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(color);
    g2.fillPolygon(triangle);
    g2.dispose();
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
