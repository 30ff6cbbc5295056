package com.alvero.version;

import com.alvero.annotations.NotNull;

public final class Strings {
  private Strings() {
  }

  /** Appends text, preceded by the separator when the buffer is not empty; empty text adds nothing. */
  public static void appendWithSeparator(@NotNull StringBuilder buf, @NotNull String text, @NotNull String separator) {
    if (text.isEmpty()) return;
    if (buf.length() > 0) buf.append(separator);
    buf.append(text);
  }
}
