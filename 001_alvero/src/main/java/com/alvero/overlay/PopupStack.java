/*
 * Keeps a stack of modal panels shown inside an OverlayHost's layered pane and runs each one as a
 * blocking call on the event dispatch thread. showAnimated, show and showAt build a ModalPanel
 * that is either centered or placed relative to the current top panel. runModal then pushes a
 * Descriptor, adds a blocker and the panel to the glass pane, and pumps events until hide removes
 * that descriptor. The descriptors list is the shared state: layoutPanels positions every entry,
 * isBlockedFor and the key dispatcher treat its last entry as the only panel that may take keys,
 * and hide restores focus and the default button when the top entry leaves. install is needed for
 * key blocking and for relayout on resize.
 */
package com.alvero.overlay;

import com.alvero.help.ModalDialog;
import com.alvero.help.ModalPanel;
import com.alvero.help.FocusUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.state.AppState;
import com.alvero.util.MethodInvoker;
import com.alvero.util.IllegalIndexException;
import com.alvero.contract.Assertions;
import com.alvero.contract.EventThread;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class PopupStack {

  private final @NotNull OverlayHost owner;
  /**
   * Ordered bottom to top; the last element is the topmost, active panel.
   */
  private final @NotNull ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();
  private final @NotNull KeyDispatcher keyDispatcher = new KeyDispatcher();

  public PopupStack(final @NotNull OverlayHost owner) {
    this.owner = owner;
  }

  /**
   * Registers the dispatcher with the global KeyboardFocusManager so key events outside the top
   * panel are swallowed, and relays out every panel whenever the layered pane changes size.
   */
  public void install() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    owner.getLayeredPane().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        layoutPanels();
      }
    });
  }

  /**
   * Bound to Escape on each blocker; cancels only the topmost modal, and does nothing if that
   * modal is not cancelable.
   */
  private void dismissTop() {
    if (descriptors.isEmpty()) return;
    final ModalDialog modal = descriptors.getLast().panel.getModal();
    if (modal.isCancelable()) modal.cancel();
  }

  public void uninstall() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
  }

  /**
   * True when any panel is showing and the component's enclosing ModalPanel, as found by
   * ComponentUtils.findAncestor, is not the topmost one, so lower panels and the main window are
   * blocked too.
   */
  public boolean isBlockedFor(final @NotNull Component component) {
    if (descriptors.isEmpty()) return false;

    final ModalPanel panel = ComponentUtils.findAncestor(ModalPanel.class, component);
    return descriptors.getLast().panel != panel;
  }

  @EventThread
  public boolean isShowing() {
    Assertions.checkEdt();
    return !descriptors.isEmpty();
  }

  /**
   * Disables every top-level menu while the stack is non-empty and re-enables them once it is
   * empty; it is called after each push and each removal.
   */
  private void updateMenuBar() {
    final JMenuBar menuBar = owner.getJMenuBar();
    if (menuBar == null) return;

    // If modal panel opened, just disable all menu items
    final boolean showing = isShowing();
    for (int i = menuBar.getMenuCount() - 1; i >= 0; --i) {
      menuBar.getMenu(i).setEnabled(!showing);
    }
  }

  private void layoutPanels() {
    final JLayeredPane layeredPane = owner.getLayeredPane();
    final Dimension ownerSize = layeredPane.getSize();

    // Each blocker is stretched over the whole layered pane so it catches mouse input beneath its
    // panel.
    for (int i = 0, n = descriptors.size(); i < n; i++) {
      final Descriptor descriptor = descriptors.get(i);
      descriptor.blocker.setBounds(0, 0, ownerSize.width, ownerSize.height);

      final ModalPanel panel = descriptor.panel;
      final ModalPanel.Placement placement = panel.getPlacement();
      final Dimension preferredSize = panel.getPreferredSize();
      final Dimension actualSize = panel.getSize();
      // Uses the larger of preferred and current size in each dimension, so a panel never shrinks
      // below its current size during layout.
      final Dimension size = new Dimension(Math.max(preferredSize.width, actualSize.width), Math.max(preferredSize.height, actualSize.height));
      final Point basePoint;
      if (placement == ModalPanel.Placement.CENTER) {
        basePoint = new Point((ownerSize.width - size.width) / 2, (ownerSize.height - size.height) / 2);
      } else if (placement == ModalPanel.Placement.RELATIVE) {
        JComponent relativeTo = panel.getRelativeTo();
        final Point p = panel.getRelativePoint();

        if (relativeTo == null) relativeTo = layeredPane;
        // The relative point is held in the coordinates of relativeTo, or of the layered pane when
        // there is none, and is converted here into layered pane coordinates.
        basePoint = SwingUtilities.convertPoint(relativeTo, p, layeredPane);
      } else if (placement == ModalPanel.Placement.OFF_SCREEN) {
        // Puts the panel fully above and left of the visible area while its entrance timer runs.
        basePoint = new Point(-size.width, -size.height);
      } else {
        throw new IllegalIndexException(placement);
      }
      // Clamps the panel so it overhangs each edge by at most margin. With an owner width of 800,
      // a panel width of 300 and a margin of 10, x is kept in -10..510, so a computed 600 becomes
      // 510. If the panel is wider than the owner plus twice the margin, the max step wins and x
      // becomes -margin.
      if (placement != ModalPanel.Placement.OFF_SCREEN) {
        final int margin = panel.getMargin();
        basePoint.x = Math.min(basePoint.x, ownerSize.width + margin - size.width);
        basePoint.x = Math.max(-margin, basePoint.x);
        basePoint.y = Math.min(basePoint.y, ownerSize.height + margin - size.height);
        basePoint.y = Math.max(-margin, basePoint.y);
      }

      panel.setBounds(basePoint.x, basePoint.y, size.width, size.height);
      panel.validate();
    }
    layeredPane.repaint();
  }

  /**
   * Searches from the top down and compares modals by identity; returns -1 if the modal is not on
   * the stack.
   */
  private int indexOf(final @NotNull ModalDialog modal) {
    for (int i = descriptors.size() - 1; i >= 0; --i) {
      if (modal == descriptors.get(i).panel.getModal()) return i;
    }
    return -1;
  }

  @EventThread
  public boolean contains(final @NotNull ModalDialog modal) {
    Assertions.checkEdt();
    return indexOf(modal) != -1;
  }

  /**
   * A duration of -1 means no entrance animation, because runModal animates only for durations
   * above zero.
   */
  public int show(final @NotNull ModalDialog modal, final @NotNull String title) {
    return showAnimated(modal, title, -1, false);
  }

  public @EventThread int showAnimated(
      final @NotNull ModalDialog modal,
      final @NotNull String title,
      final int entranceAnimationDuration,
      final boolean ignoreAllMargins) {
    
    Assertions.checkEdt();

    final int n = descriptors.size();
    // The first panel, or any panel with ignoreAllMargins set, is centered; later panels are
    // placed relative to the current top panel.
    ModalPanel.Placement placement = ignoreAllMargins || descriptors.isEmpty() ? ModalPanel.Placement.CENTER : ModalPanel.Placement.RELATIVE;
    final ModalPanel relativeTo = n > 0 ? descriptors.get(n - 1).panel : null;
    if (relativeTo != null && relativeTo.getPlacement() == ModalPanel.Placement.OFF_SCREEN) {
      // Parent panel is still off screen during its entrance animation, so center this one
      placement = ModalPanel.Placement.CENTER;
    }
    final ModalPanel panel = new ModalPanel(relativeTo, modal, title);
    panel.setPlacement(placement);
    if (placement == ModalPanel.Placement.RELATIVE) {
      if (relativeTo == null) Assertions.fail();
      // Centers the new panel horizontally over the parent's preferred width and sets it about
      // 0.382 of the parent's preferred height down. For a 400x300 parent, a 200-wide panel and a
      // margin of 10, this gives x=100 and y=(int)(114.6-10)=104. layoutPanels may still clamp
      // this point.
      final Dimension size = relativeTo.getPreferredSize();
      final int x = (size.width - panel.getPreferredSize().width) / 2;
      final int y = (int)(size.height * 0.382 - panel.getMargin()); // Somewhat below the parent's top, minus the margin
      panel.setRelativePoint(new Point(x, y));
    }

    return runModal(panel, entranceAnimationDuration);
  }

  /**
   * {@code origin} is given in layered pane coordinates; it is converted to the coordinates of the topmost panel,
   * or kept relative to the layered pane if there is none.
   */
  public @EventThread int showAt(final @NotNull ModalDialog modal, final @NotNull String title, final @NotNull Point origin,
                          final int entranceAnimationDuration) {
    Assertions.checkEdt();

    final int n = descriptors.size();
    final ModalPanel relativeTo = n > 0 ? descriptors.get(n - 1).panel : null;
    final ModalPanel panel = new ModalPanel(relativeTo, modal, title);
    panel.setPlacement(ModalPanel.Placement.RELATIVE);
    final JLayeredPane layeredPane = owner.getLayeredPane();
    final Point p = origin;
    // Stores origin in relativeTo's coordinates; layoutPanels converts it back from the panel's
    // getRelativeTo() component into layered pane coordinates.
    panel.setRelativePoint(SwingUtilities.convertPoint(layeredPane, p, relativeTo != null ? relativeTo : layeredPane));

    return runModal(panel, entranceAnimationDuration);
  }

  private @EventThread int runModal(
      final @NotNull ModalPanel panel,
      final int entranceAnimationDuration) {
    Assertions.checkEdt();

    AppState.instance().flush();
    panel.getModal().attach(owner);
    
    final ModalPanel.Placement placement = panel.getPlacement();
    final JLayeredPane layeredPane = owner.getLayeredPane();
    final KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    // The current focus owner, or the layered pane if nothing has focus, is saved in the
    // descriptor so hide can try to give focus back to it.
    Component focusOwner = fm.getFocusOwner();
    if (focusOwner == null) focusOwner = layeredPane;

    // Because mouse events are enabled on it, the blocker becomes the target of clicks, motion and
    // wheel events over the covered area, so they do not reach the components beneath.
    final BlockerComponent blocker = new BlockerComponent();
    blocker.registerKeyboardAction(event -> dismissTop(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    final JRootPane rootPane = layeredPane.getRootPane();
    // The root pane's client property value is saved, and hide restores it as the default button
    // when this panel is removed from the top.
    final JButton defaultButton = (JButton)rootPane.getClientProperty("initialDefaultButton");

    final Descriptor descriptor = new Descriptor(focusOwner, blocker, panel, defaultButton);
    // The descriptor is added before the layers and before layoutPanels so that blocking, menu
    // disabling and layout all see the new panel.
    descriptors.add(descriptor);
    final GlassPane glassPane = owner.glassPane();
    glassPane.addLayer(blocker);
    glassPane.addLayer(panel);

    updateMenuBar();
    Timer entranceAnimationFinisher = null;
    // With a positive duration the panel first starts off screen, and a one-shot timer restores
    // its real placement and relays out after that many milliseconds.
    if (entranceAnimationDuration > 0) {
      panel.setPlacement(ModalPanel.Placement.OFF_SCREEN);
      entranceAnimationFinisher = new Timer(entranceAnimationDuration, event -> {
        panel.setPlacement(placement);
        layoutPanels();
      });
      entranceAnimationFinisher.setRepeats(false);
      entranceAnimationFinisher.start();
    }
    layoutPanels();
    
    // Pump events on the current dispatch thread until this panel is hidden
    try {
      // Calls EventDispatchThread.pumpOneEventForFilters(-1) on the current thread through a
      // MethodInvoker, so events keep being dispatched while this call blocks. A nested
      // showAnimated, show or showAt call runs its own loop inside this one, and this loop resumes
      // after the nested panel is hidden.
      final Class<?> eventDispatchThreadClass = Class.forName("java.awt.EventDispatchThread");
      final MethodInvoker invoker = new MethodInvoker(eventDispatchThreadClass, "pumpOneEventForFilters", int.class);
      final Object[] args = {-1};
      // The loop ends only when hide removes this descriptor, which can happen even while the
      // panel is not on top.
      while (descriptors.contains(descriptor)) {
        invoker.invoke(Thread.currentThread(), args);
      }
    }
    catch (final Throwable e) {
      // Any failure during the loop, including one thrown by a dispatched event, is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }

    // Stops the entrance timer in case the panel was hidden before the timer fired.
    if (entranceAnimationFinisher != null) entranceAnimationFinisher.stop();
    return panel.getModal().getResult();
  }

  @EventThread
  public void hide(final @NotNull ModalDialog modal) {
    Assertions.checkEdt();

    modal.attach(null);
    AppState.instance().flush();
    final int index = indexOf(modal);
    // An unknown modal is an error; the message lists every descriptor's modal from bottom to top.
    if (index == -1) {
      final int n = descriptors.size();
      final StringBuilder info = new StringBuilder("no descriptor found for " + modal + "\n");
      info.append("descriptors.size()=").append(n).append('\n');
      for (int i = 0; i < n; i++) {
        info.append(i).append(" -> ").append(descriptors.get(i).panel.getModal()).append('\n');
      }
      throw new RuntimeException(info.toString());
    }
    final Descriptor descriptor = descriptors.get(index);
    final JLayeredPane layeredPane = owner.getLayeredPane();
    // Only removing the top panel changes focus and the default button. Removing a lower panel
    // just drops its components, and its blocked loop in runModal ends once control returns to it.
    if (index == descriptors.size() - 1) {
      if (descriptors.remove(index) != descriptor) Assertions.fail();

      final Component focusOwner = descriptor.focusOwner;
      // The focus target is set to the saved owner while focus is moved and cleared to null
      // afterwards.
      FocusUtil.setFocusTarget(focusOwner);
      layeredPane.remove(descriptor.panel);
      layeredPane.getRootPane().setDefaultButton(descriptor.defaultButton);
      layeredPane.remove(descriptor.blocker);
      layeredPane.repaint();
      // Focus goes back to the saved owner only if it is still showing and sits inside a
      // GlassPane.
      if (focusOwner.isShowing() && ComponentUtils.findAncestor(GlassPane.class, focusOwner) != null) {
        ComponentUtils.requestFocus(focusOwner);
      } else {
        // With one or more panels left, focus goes to the new top. Otherwise it goes to the
        // owner's fallback, if there is one.
        if (descriptors.size() > 0) {
          ComponentUtils.requestFocus(descriptors.getLast().panel.getModal());
        } else {
          final JComponent fallback = owner.fallbackFocus();
          if (fallback != null) ComponentUtils.requestFocus(fallback);
        }
      }
                    
      FocusUtil.setFocusTarget(null);
    } else {
      if (descriptors.remove(index) != descriptor) Assertions.fail();
      layeredPane.remove(descriptor.panel);
      layeredPane.remove(descriptor.blocker);
      layeredPane.repaint();
    }

    updateMenuBar();
  }

  /**
   * Has no painting or content; it exists to take mouse events and to carry the Escape binding.
   */
  private static final class BlockerComponent extends JComponent {
    public BlockerComponent() {
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }
  }

  private final class KeyDispatcher implements KeyEventDispatcher {
    @Override
    public boolean dispatchKeyEvent(final @NotNull KeyEvent e) {
      // Key events aimed at the root pane are let through while a menu selection path is active.
      // Returning true from isBlockedFor consumes the event, so it is not dispatched further.
      if (e.getComponent() instanceof JRootPane && MenuSelectionManager.defaultManager().getSelectedPath().length > 0) return false;

      return isBlockedFor(e.getComponent());
    }
  }

  /**
   * Holds what one stack entry needs to restore on hide: the prior focus owner, its blocker, the
   * panel, and the default button, which may be null.
   */
  private static final class Descriptor {
    public final @NotNull Component focusOwner;
    public final @NotNull BlockerComponent blocker;
    public final @NotNull ModalPanel panel;
    public final @Nullable JButton defaultButton;

    public Descriptor(final @NotNull Component focusOwner, final @NotNull BlockerComponent blocker, final @NotNull ModalPanel panel, final @Nullable JButton defaultButton) {
      this.focusOwner = focusOwner;
      this.blocker = blocker;
      this.panel = panel;
      this.defaultButton = defaultButton;
    }
  }
}
