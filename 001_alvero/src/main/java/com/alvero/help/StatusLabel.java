package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A state such as "enabled" or "unsupported", shown in bold.
 */
public class StatusLabel extends JLabel {
  public StatusLabel(@NotNull String status) {
    super(status);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    setFont(getFont().deriveFont(Font.BOLD));
  }
}
