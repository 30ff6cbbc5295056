package com.alvero.ui;

import com.alvero.annotations.NotNull;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A row of components and texts, left to right.
 */
public class ToolbarPanel extends JPanel {
  public ToolbarPanel() {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    setOpaque(false);
  }

  public void addText(@NotNull String text) {
    add(new JLabel(text));
  }
}
