package com.alvero.help;

import com.alvero.annotations.NotNull;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

/**
 * Builds a read-only text pane that looks like a label. Text that starts with "<html>" is shown
 * as HTML, like a JLabel does.
 */
public final class TextPaneBuilder {
  @NotNull
  private String text = "";

  private TextPaneBuilder() {
  }

  @NotNull
  public static TextPaneBuilder create() {
    return new TextPaneBuilder();
  }

  @NotNull
  public TextPaneBuilder text(@NotNull String text) {
    this.text = text;
    return this;
  }

  @NotNull
  public JTextPane build() {
    JTextPane pane = new JTextPane();
    if (text.startsWith("<html>")) {
      pane.setContentType("text/html");
      pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }
    pane.setFont(UIManager.getFont("Label.font"));
    pane.setText(text);
    pane.setEditable(false);
    pane.setOpaque(false);
    pane.setBorder(null);
    pane.setCaretPosition(0);
    return pane;
  }
}
