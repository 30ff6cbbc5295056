/*
 * Draws a one-pixel horizontal line in its current color, placed inside whatever empty border the
 * constructor sets. The preferred and minimum sizes are the insets plus one pixel in each
 * direction, so the divider stays thin in any layout.
 */
package com.alvero.help;

import com.alvero.help.laf.paint.IconEffect;
import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Lightweight one-pixel divider line.
 */
public class Divider extends JComponent {
  @NotNull
  private Color color = IconEffect.DIVIDER_COLOR;

  public Divider() {
  }

  public Divider(int top, int left, int bottom, int right) {
    setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
  }


  public void setColor(@NotNull Color c) {
    this.color = c;
  }

  @Override
  protected void paintComponent(Graphics g) {
    Insets ins = getInsets();
    g.setColor(color);

    // The line starts at the top-left inset and spans the width minus both side insets. Its height
    // is always one pixel, whatever the component's height. For example, a width of 100 with left
    // 4 and right 6 gives a 90-pixel line starting at x=4.
    g.fillRect(
            ins.left,
            ins.top,
            getWidth() - ins.right - ins.left,
            1);
  }

  @Override
  public Dimension getPreferredSize() {
    Insets ins = getInsets();

    return new Dimension(
            ins.left + 1 + ins.right,
            ins.top + 1 + ins.bottom);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
