package com.alvero.ui.layout;

import com.alvero.annotations.NotNull;

import java.awt.Window;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Places the windows that show given components at a corner of their owner windows.
 */
public final class WindowLayouts {
  @NotNull
  private static final WindowLayouts INSTANCE = new WindowLayouts();

  private WindowLayouts() {
  }

  @NotNull
  public static WindowLayouts instance() {
    return INSTANCE;
  }

  /**
   * The placement at the corner for the window that shows the component.
   */
  @NotNull
  public Placement place(@NotNull JComponent component, @NotNull WindowCorner corner) {
    return new Placement(component, corner);
  }

  public static final class Placement {
    @NotNull
    private final JComponent component;
    @NotNull
    private final WindowCorner corner;

    private Placement(@NotNull JComponent component, @NotNull WindowCorner corner) {
      this.component = component;
      this.corner = corner;
    }

    /**
     * Each time the trigger is shown, moves the component's window to the corner, gap pixels in.
     */
    public void attach(@NotNull JComponent trigger, int gap) {
      trigger.addHierarchyListener(e -> {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !trigger.isShowing()) {
          return;
        }
        Window window = SwingUtilities.getWindowAncestor(component);
        Window owner = window != null ? window.getOwner() : null;
        if (owner != null) {
          window.setLocation(corner.locate(owner.getBounds(), window.getBounds(), gap));
        }
      });
    }
  }
}
