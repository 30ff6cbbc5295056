package com.alvero.help;

import com.alvero.annotations.NotNull;

import javax.swing.JSplitPane;

/**
 * Two components side by side or one above the other, with a divider the user can drag.
 */
public class SplitPanel extends JSplitPane {
  public enum Layout {
    TOP_AND_BOTTOM(VERTICAL_SPLIT);

    private final int orientation;

    Layout(int orientation) {
      this.orientation = orientation;
    }
  }

  public SplitPanel(@NotNull Layout layout) {
    super(layout.orientation);
    setResizeWeight(0.5);
    setContinuousLayout(true);
  }
}
