package com.alvero.ui.tooltip;

import com.alvero.annotations.Nullable;

/**
 * Tooltip texts of table cells.
 */
public final class TooltipText {
  private TooltipText() {
  }

  /**
   * The text broken into lines of at most the given length, as HTML; null for null.
   */
  @Nullable
  public static String wrap(@Nullable String text, int lineLength) {
    if (text == null) {
      return null;
    }
    StringBuilder result = new StringBuilder("<html>");
    for (int start = 0; start < text.length(); start += lineLength) {
      if (start > 0) {
        result.append("<br>");
      }
      String line = text.substring(start, Math.min(text.length(), start + lineLength));
      result.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    return result.append("</html>").toString();
  }
}
