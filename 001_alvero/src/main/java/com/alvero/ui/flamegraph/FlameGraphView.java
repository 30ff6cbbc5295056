/*
 * Puts a FlameGraphCanvas in a scroll pane and keeps two ActionItems that zoom it. The canvas is
 * rebuilt whenever the adapter reports a change, and once in the constructor so bars exist before
 * any change. Each action's update enables it from the canvas state: zoom in needs a selected bar,
 * and zoom out needs a focus that has a parent.
 */
package com.alvero.ui.flamegraph;

import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A flame graph of a tree model's rows, rebuilt each time the model's rows change, with zoom in
 * and zoom out.
 */
public class FlameGraphView<T> extends JPanel {
  @NotNull private final FlameGraphCanvas canvas;
  @NotNull private final ActionItem zoomIn;
  @NotNull private final ActionItem zoomOut;

  public FlameGraphView(@NotNull FlameGraphAdapter<T> adapter, @NotNull IconRegistry icons) {
    super(new BorderLayout());
    canvas = new FlameGraphCanvas(adapter);
    add(new JScrollPane(canvas), BorderLayout.CENTER);
    // Each model reload or node change rebuilds the bars, which also resets the focus and clears
    // the selection.
    adapter.addChangeListener(canvas::rebuild);
    // Without this first call the canvas would stay empty until the model's first change.
    canvas.rebuild();

    zoomIn = new ActionItem() {
      @Override
      public void perform(@NotNull ComponentContext context) {
        canvas.zoomIn();
      }

      @Override
      public void update(@NotNull ComponentContext context) {
        // Zooming in moves the focus to the selection, so there must be one.
        setEnabled(canvas.getSelectedNode() != null);
      }
    };
    zoomIn.setTitle("Zoom In");
    zoomIn.setIcon(icons.flameZoomInIcon);
    zoomIn.setDescription("Show the selected call across the whole width");
    zoomOut = new ActionItem() {
      @Override
      public void perform(@NotNull ComponentContext context) {
        canvas.zoomOut();
      }

      @Override
      public void update(@NotNull ComponentContext context) {
        // At the root, or before any bars exist, there is no caller to zoom out to.
        setEnabled(canvas.canZoomOut());
      }
    };
    zoomOut.setTitle("Zoom Out");
    zoomOut.setIcon(icons.flameZoomOutIcon);
    zoomOut.setDescription("Show the caller of the call in focus across the whole width");
  }

  @NotNull
  public FlameGraphCanvas getCanvas() {
    return canvas;
  }

  @NotNull
  public ActionItem getZoomInAction() {
    return zoomIn;
  }

  @NotNull
  public ActionItem getZoomOutAction() {
    return zoomOut;
  }
}
