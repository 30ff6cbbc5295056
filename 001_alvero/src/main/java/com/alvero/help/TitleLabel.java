/*
 * A JLabel for section titles that shows the look and feel's label font in bold.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The bold title of a section.
 */
public class TitleLabel extends JLabel {
  public TitleLabel(@NotNull String title) {
    super(title);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Set after super.updateUI, which resets the font, so the label stays bold after a
    // look-and-feel switch.
    setFont(getFont().deriveFont(Font.BOLD));
  }
}
