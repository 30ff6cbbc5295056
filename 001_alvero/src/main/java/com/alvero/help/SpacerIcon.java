package com.alvero.help;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing and takes a size x size square.
 */
public final class SpacerIcon implements Icon {
  public static final SpacerIcon EMPTY = new SpacerIcon(16);

  private final int size;

  public SpacerIcon(int size) {
    this.size = size;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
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
