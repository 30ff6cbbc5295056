package com.alvero.ui.text.icon;

import com.alvero.annotations.NotNull;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with the text that names what it stands for (a legend entry or a tooltip).
 */
public final class LabeledIcon implements Icon {
  @NotNull
  private final Icon icon;
  @NotNull
  private final String text;

  public LabeledIcon(@NotNull Icon icon, @NotNull String text) {
    this.icon = icon;
    this.text = text;
  }

  @NotNull
  public String getText() {
    return text;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x, y);
  }

  @Override
  public int getIconWidth() {
    return icon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight();
  }
}
