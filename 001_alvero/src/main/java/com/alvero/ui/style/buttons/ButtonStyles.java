package com.alvero.ui.style.buttons;

import com.alvero.annotations.NotNull;

import java.awt.Font;

import javax.swing.AbstractButton;

/**
 * Looks of buttons.
 */
public enum ButtonStyles {
  /**
   * The button of the action a panel suggests: its text is bold.
   */
  PRIMARY;

  public void apply(@NotNull AbstractButton button, boolean enabled) {
    button.setFont(button.getFont().deriveFont(enabled ? Font.BOLD : Font.PLAIN));
  }
}
