/*
 * Keeps a styled text pane and calls the subclass's onTextChanged whenever the pane's text differs
 * from the last text seen. A 500 ms Swing timer polls the text while the pane is displayed.
 * setText forces a check at once, so subclasses restyle the shared document from that single
 * callback.
 */
package com.alvero.ae.syntax;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

public abstract class SyntaxEditorBase {
  protected final @NotNull StyleContext styleContext = new StyleContext();
  protected final @NotNull DefaultStyledDocument document = new DefaultStyledDocument(styleContext);
  protected final @NotNull JTextComponent textComponent;
  /**
   * Null until the first check, so the first updateIfChanged call always fires onTextChanged,
   * since equals(null) is false.
   */
  private @Nullable String lastText;
  private final @NotNull Timer refreshTimer = new Timer(500, event -> updateIfChanged());

  protected abstract void onTextChanged();

  public SyntaxEditorBase() {
    textComponent = new JTextPane(document) {
      @Override public void addNotify() {
        super.addNotify();
        updateIfChanged();
        refreshTimer.start();
      }

      @Override public void removeNotify() {
        refreshTimer.stop();
        super.removeNotify();
      }

      @Override public void setText(String t) {
        // Clearing lastText makes the following check fire even when the new text equals the old
        // text.
        lastText = null;
        super.setText(t);
        updateIfChanged();
      }
    };
    textComponent.setDragEnabled(true);
  }

  public final @NotNull JTextComponent getTextComponent() {
    return textComponent;
  }

  private void updateIfChanged() {
    String text = textComponent.getText();
    if (!text.equals(lastText)) {
      lastText = text;
      onTextChanged();
    }
  }
}
