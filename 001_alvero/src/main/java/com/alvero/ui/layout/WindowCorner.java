package com.alvero.ui.layout;

import com.alvero.annotations.NotNull;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A corner of the owner window that a window is placed at.
 */
public enum WindowCorner {
  /**
   * The window's bottom left corner on the owner's, the window lying above it.
   */
  WINDOW_BOTTOM_LEFT_CORNER_OUTER;

  @NotNull
  Point locate(@NotNull Rectangle owner, @NotNull Rectangle window, int gap) {
    return new Point(owner.x + gap, owner.y + owner.height - window.height - gap);
  }
}
