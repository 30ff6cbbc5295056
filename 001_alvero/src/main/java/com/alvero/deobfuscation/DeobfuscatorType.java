package com.alvero.deobfuscation;

import com.alvero.annotations.NotNull;

/**
 * The kind of mapping log a snapshot's names are restored with.
 */
public enum DeobfuscatorType {
  NONE("none");

  @NotNull private final String name;

  DeobfuscatorType(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * An unknown name is NONE.
   */
  @NotNull
  public static DeobfuscatorType fromName(@NotNull String name) {
    for (DeobfuscatorType type : values()) {
      if (type.name.equals(name)) {
        return type;
      }
    }
    return NONE;
  }
}
