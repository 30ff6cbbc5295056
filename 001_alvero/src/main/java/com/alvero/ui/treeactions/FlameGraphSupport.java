package com.alvero.ui.treeactions;

import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.flamegraph.FlameGraphCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse use of a flame graph: a click selects a bar, a double click zooms in on it.
 */
public final class FlameGraphSupport {
  private FlameGraphSupport() {
  }

  public static void install(@NotNull FlameGraphCanvas canvas, @NotNull CallTreeModel model) {
    canvas.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(@NotNull MouseEvent e) {
        canvas.requestFocusInWindow();
        canvas.setSelectedNode(canvas.nodeAt(e.getX(), e.getY()));
      }

      @Override
      public void mouseClicked(@NotNull MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
          canvas.zoomIn();
        }
      }
    });
  }
}
