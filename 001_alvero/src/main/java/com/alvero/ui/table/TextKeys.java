package com.alvero.ui.table;

import com.alvero.annotations.NotNull;

/**
 * The key text a cell stands for when the table's cells are read as text (ChangeEvent.textKey).
 */
public final class TextKeys {
  private TextKeys() {
  }

  /**
   * text on one line: each line break becomes a space.
   */
  @NotNull
  public static String keyOf(@NotNull String text) {
    return text.replaceAll("\\s*\\R\\s*", " ");
  }
}
