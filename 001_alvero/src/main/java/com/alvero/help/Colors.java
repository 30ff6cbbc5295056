package com.alvero.help;

import com.alvero.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;

/**
 * Text styles of table cells and labels: a color (null keeps the component's foreground) and a font
 * style.
 */
public enum Colors {
  NORMAL(null, Font.PLAIN),
  GRAYED(Color.GRAY, Font.PLAIN),
  BOLD(null, Font.BOLD),
  HYPERLINK(new Color(0x2060C0), Font.PLAIN),
  HIGHLIGHT(new Color(0xC05000), Font.BOLD);

  @Nullable public final Color color;
  public final int fontStyle;

  Colors(@Nullable Color color, int fontStyle) {
    this.color = color;
    this.fontStyle = fontStyle;
  }
}
