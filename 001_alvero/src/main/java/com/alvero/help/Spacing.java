/*
 * Holds named pixel spacings. Some are fixed and others are derived from the line and row heights
 * in UiMetrics. Static helpers turn a line count or a font-relative scale into pixels.
 */
package com.alvero.help;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.util.Comparisons;
import com.alvero.util.IllegalIndexException;

import java.awt.Font;
import java.awt.font.TextLayout;

import javax.swing.JComponent;

/**
 * Component spacing, in pixels.
 */
public final class Spacing {
  public static final Spacing TINY = new Spacing(2);
  public static final Spacing SMALL = new Spacing(5);
  public static final Spacing MEDIUM = new Spacing(10);
  public static final Spacing LARGE = new Spacing(20);
  public static final Spacing HUGE = new Spacing(40);

  /**
   * With a 16-pixel line height this is 4. A rounded result of 0 would make the constructor throw
   * while the class initializes.
   */
  @NotNull
  public static final Spacing QUARTER_LINE = new Spacing(scaleLine(0.25));

  @NotNull
  public static final Spacing HALF_LINE = new Spacing(scaleLine(0.5));

  @NotNull
  public static final Spacing FULL_LINE = new Spacing(scaleLine(1.0));

  @NotNull
  public static final Spacing LINE_HEIGHT = new Spacing(UiMetrics.get().lineHeight);

  /**
   * This must be declared after LINE_HEIGHT, because static fields initialize in textual order and
   * it reads LINE_HEIGHT.size.
   */
  @NotNull
  public static final Spacing DOUBLE_LINE = new Spacing(LINE_HEIGHT.size * 2);

  public static final Spacing ROW_HEIGHT = new Spacing(UiMetrics.get().rowHeight);

  public final int size;

  private Spacing(int size) {
    // Zero and negative sizes are rejected, so every Spacing is at least one pixel.
    if (size <= 0) {
      throw new IllegalIndexException(size);
    }
    this.size = size;
  }

  /**
   * Vertical spacing needed for the given number of text lines
   */
  public static int scaleLine(double lines) {
    // For example, a line height of 16 and 2.5 lines gives 40.
    return Comparisons.roundToInt(UiMetrics.get().lineHeight * lines);
  }


  public static int scaleForComponent(double scale, @NotNull JComponent c) {
    if (c.getFont() == null) {
      Assertions.fail();
    }
    return scaleForFont(scale, c.getFont());
  }

  public static int scaleForFont(double scale, @NotNull Font font) {
    // The height of an uppercase sample is measured, cut to an int before scaling, then rounded.
    // For example, 11.7 becomes 11, and a scale of 1.5 gives 16.5 before rounding.
    return Comparisons.roundToInt((int) new TextLayout("ABCDEFGHJKLMNOPQRSTUVWXYZ", font, UiMetrics.fontRenderContext).getBounds().getHeight() * scale);
  }
}
