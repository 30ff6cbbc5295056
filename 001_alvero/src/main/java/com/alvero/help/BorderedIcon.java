package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A size x size square filled with the color and framed by a darker shade of it.
 */
public final class BorderedIcon implements Icon {
  @NotNull
  private final Color color;
  private final int size;

  public BorderedIcon(@NotNull Color color, int size) {
    this.color = color;
    this.size = size;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(color);
    g.fillRect(x, y, size, size);
    g.setColor(color.darker());
    g.drawRect(x, y, size - 1, size - 1);
  }

  @Override
  public int getIconWidth() {
    return size;
  }

  @Override
  public int getIconHeight() {
    return size;
  }
}
