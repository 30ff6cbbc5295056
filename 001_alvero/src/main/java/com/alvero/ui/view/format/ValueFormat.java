package com.alvero.ui.view.format;

import com.alvero.annotations.NotNull;

/**
 * Turns a counter's value into its text.
 */
public interface ValueFormat {
  @NotNull
  String format(double value);
}
