/*
 * Holds a single name, fixed at construction, and exposes only a getter.
 */
package com.alvero.model;

import com.alvero.annotations.NotNull;

public final class FieldInfo {
  @NotNull
  private final String name;

  public FieldInfo(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
