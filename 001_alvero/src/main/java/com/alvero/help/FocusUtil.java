package com.alvero.help;

import com.alvero.annotations.Nullable;

import java.awt.Component;

/**
 * Holds the component that focus is being handed to while the focus owner changes.
 */
public final class FocusUtil {
  @Nullable
  private static Component focusTarget;

  private FocusUtil() {
  }

  public static void setFocusTarget(@Nullable Component target) {
    focusTarget = target;
  }
}
