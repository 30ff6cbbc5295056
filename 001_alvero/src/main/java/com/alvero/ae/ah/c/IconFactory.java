package com.alvero.ae.ah.c;

import com.alvero.annotations.NotNull;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class IconFactory {
  private IconFactory() {
  }

  /**
   * The base with the overlay painted over it at (x, y); the result is large enough for both.
   */
  @NotNull
  public static Icon compose(@NotNull Icon base, @NotNull Icon overlay, int x, int y) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int left, int top) {
        base.paintIcon(c, g, left, top);
        overlay.paintIcon(c, g, left + x, top + y);
      }

      @Override
      public int getIconWidth() {
        return Math.max(base.getIconWidth(), x + overlay.getIconWidth());
      }

      @Override
      public int getIconHeight() {
        return Math.max(base.getIconHeight(), y + overlay.getIconHeight());
      }
    };
  }
}
