/*
 * Paints a small filled square in an event table's marker color, with a darker one-pixel border.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square in the color that marks an event table's events.
 */
final class CallSiteMarker implements Icon {
  private static final int SIZE = 10;

  @NotNull private final Color color;

  CallSiteMarker(@NotNull CallSiteInfo info) {
    // A table without a call-site color is drawn gray.
    this.color = info.callSite != null ? info.callSite : Color.GRAY;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(color);
    g.fillRect(x, y, SIZE, SIZE);
    g.setColor(color.darker());
    // The border uses SIZE - 1 because drawRect covers one pixel more than its width and height.
    // This keeps the outline inside the 10-pixel square.
    g.drawRect(x, y, SIZE - 1, SIZE - 1);
  }

  @Override
  public int getIconWidth() {
    return SIZE;
  }

  @Override
  public int getIconHeight() {
    return SIZE;
  }
}
