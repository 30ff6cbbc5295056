/*
 * A factory that returns a new, empty StringBuilder on each call.
 */
package com.alvero;

import com.alvero.annotations.NotNull;

public final class StringBuilders {
  private StringBuilders() {
  }

  @NotNull
  public static StringBuilder create() {
    return new StringBuilder();
  }
}
