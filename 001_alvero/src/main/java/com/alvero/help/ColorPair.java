package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.Color;

/**
 * A color for the light look (the value of this Color) with its counterpart for a dark look.
 */
public final class ColorPair extends Color {
  @NotNull
  public final Color dark;

  public ColorPair(@NotNull Color light, @NotNull Color dark) {
    super(light.getRGB(), true);
    this.dark = dark;
  }

  public ColorPair(@NotNull Color color) {
    this(color, color);
  }
}
