package com.alvero.help.laf.paint;

import com.alvero.annotations.NotNull;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * Lines of the given widths in one color on each side.
 */
public final class ColoredBorder extends MatteBorder {
  public ColoredBorder(@NotNull Color color, int top, int left, int bottom, int right) {
    super(top, left, bottom, right, color);
  }
}
