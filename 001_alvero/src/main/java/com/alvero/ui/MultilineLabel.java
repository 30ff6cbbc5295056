package com.alvero.ui;

import com.alvero.annotations.NotNull;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only label whose text keeps its line breaks.
 */
public class MultilineLabel extends JTextArea {
  public MultilineLabel(@NotNull String text) {
    super(text);
    setEditable(false);
    setFocusable(false);
    setOpaque(false);
    setBorder(null);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    setFont(UIManager.getFont("Label.font"));
    setForeground(UIManager.getColor("Label.foreground"));
  }
}
