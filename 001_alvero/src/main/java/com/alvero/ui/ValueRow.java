/*
 * Wraps a ValueDisplay and remembers the raw value, so getDisplayText returns the text as it was
 * given, even when PATH mode shows it split into lines.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.help.TextComponent;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A titled value in a row of a form; long values wrap unless a subclass turns wrapping off.
 */
public class ValueRow extends JPanel implements TextComponent {
  @NotNull
  private final ValueDisplay display = new ValueDisplay();
  @NotNull
  private String value = "";

  public ValueRow(@NotNull String title) {
    super(new BorderLayout());
    setOpaque(false);
    display.getAccessibleContext().setAccessibleName(title);
    add(display, BorderLayout.CENTER);
  }

  @NotNull
  public ValueRow withMode(@NotNull ValueDisplay.Mode mode) {
    display.setMode(mode);
    // The current value is applied again, so a mode set after setValue still takes effect.
    display.setValue(value);
    return this;
  }

  public void setValue(@NotNull String value) {
    this.value = value;
    // The wrap setting is read on every setValue, so an override of isWrapEnabled takes effect
    // with the next value.
    display.setLineWrap(isWrapEnabled());
    display.setValue(value);
  }

  protected boolean isWrapEnabled() {
    return true;
  }

  @NotNull
  @Override
  public String getDisplayText() {
    return value;
  }
}
