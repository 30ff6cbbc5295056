package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.Colors;
import com.alvero.help.Spacing;

import javax.swing.Icon;

/**
 * A sink of styled text: table cells and labels are written through it, piece by piece.
 */
public interface HyperlinkHandler {
  @NotNull
  HyperlinkHandler appendText(@NotNull String text);

  @NotNull
  HyperlinkHandler appendStyled(@NotNull String text, @NotNull Colors style);

  @NotNull
  HyperlinkHandler appendIcon(@Nullable Icon icon);

  @NotNull
  HyperlinkHandler appendGap(@NotNull Spacing gap);

  @NotNull
  default HyperlinkHandler appendMethodName(@NotNull String name) {
    return appendStyled(name, Colors.BOLD);
  }
}
