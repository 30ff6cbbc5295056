package com.alvero.help;

import com.alvero.annotations.NotNull;

/**
 * How call-tree cells of a scope are drawn: CPU trees mark methods that adaptive tracing left out.
 */
public enum CallTreeOptions {
  MARK_ADAPTIVE_TRACING,
  PLAIN;

  @NotNull
  public static CallTreeOptions forScope(@NotNull Scope scope) {
    return scope == Scope.CPU ? MARK_ADAPTIVE_TRACING : PLAIN;
  }
}
