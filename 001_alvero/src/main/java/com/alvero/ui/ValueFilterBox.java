package com.alvero.ui;

import com.alvero.annotations.NotNull;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A field for the least value a row must have to be shown; empty shows every row.
 */
public final class ValueFilterBox extends JPanel {
  @NotNull private final JTextField field = new JTextField(8);

  public ValueFilterBox() {
    super(new BorderLayout(5, 0));
    add(new JLabel("Show rows with value at least:"), BorderLayout.WEST);
    add(field, BorderLayout.CENTER);
  }

  /**
   * Told when the value is entered.
   */
  public void addActionListener(@NotNull ActionListener listener) {
    field.addActionListener(listener);
  }

  public boolean matches(long value) {
    String text = field.getText().trim();
    if (text.isEmpty()) {
      return true;
    }
    try {
      return value >= Long.parseLong(text);
    } catch (NumberFormatException e) {
      return true;
    }
  }
}
