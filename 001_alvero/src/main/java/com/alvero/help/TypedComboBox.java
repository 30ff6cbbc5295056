package com.alvero.help;

import com.alvero.contract.Nullable2;

import javax.swing.JComboBox;

/**
 * A combo box whose selected item is read with its element type.
 */
public class TypedComboBox<T> extends JComboBox<T> {
  public TypedComboBox(T[] items) {
    super(items);
  }

  @Nullable2
  public T getSelectedValue() {
    return getItemAt(getSelectedIndex());
  }
}
