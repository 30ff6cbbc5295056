/*
 * Computes the line and row heights once, lazily, from the look and feel's label font. If no such
 * font is set, it falls back to plain 12-point Dialog.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.Font;
import java.awt.font.FontRenderContext;

import javax.swing.UIManager;

/**
 * Heights derived from the UI's label font: one line of text, and a table row.
 */
public final class UiMetrics {
  @NotNull public static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
  @Nullable private static UiMetrics instance;

  public final int lineHeight;
  public final int rowHeight;

  private UiMetrics(@NotNull Font font) {
    // Measures "Ag" and rounds its height up. For example, 15.2 gives a lineHeight of 16 and a
    // rowHeight of 20.
    lineHeight = (int) Math.ceil(font.getLineMetrics("Ag", fontRenderContext).getHeight());
    rowHeight = lineHeight + 4;
  }

  @NotNull
  public static synchronized UiMetrics get() {
    if (instance == null) {
      Font font = UIManager.getFont("Label.font");
      instance = new UiMetrics(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12));
    }
    return instance;
  }
}
