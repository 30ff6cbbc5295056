/*
 * Puts a component in a borderless scroll pane through View, a Scrollable panel that sets scroll
 * steps and viewport fitting. The public trackViewportWidth flag is read each time Swing asks
 * whether the width should fit the viewport.
 */
package com.alvero.ui.layout;

import com.alvero.annotations.NotNull;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Scrolls a component; with trackViewportWidth set the content is given the viewport's width and
 * only scrolls vertically.
 */
public class ScrollContainer extends JScrollPane {
  public boolean trackViewportWidth;

  public ScrollContainer(@NotNull JComponent content) {
    setBorder(null);
    setViewportView(new View(content));
  }

  private final class View extends JPanel implements Scrollable {
    private View(@NotNull JComponent content) {
      super(new BorderLayout());
      setOpaque(false);
      add(content, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // One arrow or wheel step moves 16 pixels in either orientation.
      return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A block step is one visible page in the scroll direction, never less than 16 pixels: a
      // viewport 300 pixels high pages by 300.
      return Math.max(16, orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return trackViewportWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // Content stretches to the viewport height only when the viewport is taller than the content
      // prefers. Short content then fills the view, and tall content scrolls vertically.
      return getParent() != null && getParent().getHeight() > getPreferredSize().height;
    }
  }
}
