package com.alvero.deobfuscation;

import com.alvero.annotations.NotNull;

/**
 * The kind of mapping log a snapshot's names are restored with.
 */
public enum DeobfuscatorType {
  NONE("none", "None"),
  /**
   * ProGuard's mapping log, which R8 writes too.
   */
  PROGUARD("proguard", "ProGuard / R8 mapping log");

  @NotNull private final String name;
  @NotNull private final String title;

  DeobfuscatorType(@NotNull String name, @NotNull String title) {
    this.name = name;
    this.title = title;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * The title the settings page lists.
   */
  @Override
  public String toString() {
    return title;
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
