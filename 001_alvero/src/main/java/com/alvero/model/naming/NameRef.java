package com.alvero.model.naming;

import com.alvero.annotations.NotNull;

/**
 * Data of a tree row that stands for a name, such as a class or a package.
 */
public final class NameRef {
  @NotNull public final String name;

  public NameRef(@NotNull String name) {
    this.name = name;
  }
}
