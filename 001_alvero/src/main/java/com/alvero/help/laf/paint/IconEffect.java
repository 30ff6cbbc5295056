/*
 * Holds the look's color constants, each built as a ColorPair from two colors. ColorPair values
 * are assigned to Color fields and passed where a Color is wanted, so a ColorPair serves directly
 * as a Color. PANEL is the one IconEffect instance; the constructor is private.
 */
package com.alvero.help.laf.paint;

import com.alvero.annotations.NotNull;
import com.alvero.help.ColorPair;

import java.awt.Color;

/**
 * The colors of the look: icon tints, lines and panel backgrounds.
 */
public final class IconEffect {
  @NotNull public static final ColorPair START = new ColorPair(new Color(0x6DCD2C), new Color(0x61B426));
  @NotNull public static final ColorPair SECONDARY = new ColorPair(new Color(0x8C8C8C), new Color(0xA0A0A0));
  @NotNull public static final ColorPair DIMMED = new ColorPair(new Color(0xBDBDBD), new Color(0x6E6E6E));

  @NotNull public static final Color DIVIDER_COLOR = new ColorPair(new Color(0xD9D9D9), new Color(0x4B4B4B));
  @NotNull public static final Color BORDER_COLOR = new ColorPair(new Color(0xC4C4C4), new Color(0x3C3C3C));

  @NotNull public static final IconEffect PANEL = new IconEffect(new ColorPair(new Color(0xF2F2F2), new Color(0x3C3F41)));

  @NotNull
  public final Color color;

  private IconEffect(@NotNull Color color) {
    this.color = color;
  }
}
