package com.alvero.swing;

import com.alvero.annotations.NotNull;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Keeps a panel's component tree in the current look and feel.
 */
public final class Ui {
  private Ui() {
  }

  /**
   * The component's tree is updated when the look and feel changes, for as long as the component
   * is in use.
   */
  public static void install(@NotNull JComponent component) {
    WeakReference<JComponent> reference = new WeakReference<>(component);
    PropertyChangeListener[] listener = new PropertyChangeListener[1];
    listener[0] = event -> {
      JComponent c = reference.get();
      if (c == null) {
        UIManager.removePropertyChangeListener(listener[0]);
      } else if ("lookAndFeel".equals(event.getPropertyName())) {
        SwingUtilities.updateComponentTreeUI(c);
      }
    };
    UIManager.addPropertyChangeListener(listener[0]);
  }
}
