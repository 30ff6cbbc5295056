package com.alvero.ui;

import com.alvero.annotations.NotNull;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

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
    // Text set later does not scroll the view that holds the label to its caret.
    if (getCaret() instanceof DefaultCaret caret) {
      caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    }
  }
}
