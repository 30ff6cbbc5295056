package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

public final class ClassNames {
  private ClassNames() {
  }

  @NotNull
  public static String objectClassName() {
    return "java.lang.Object";
  }

  @NotNull
  public static String objectArrayClassName() {
    // Array names use the source-style [] suffix.
    return "java.lang.Object[]";
  }

  @NotNull
  public static String stringClassName() {
    return "java.lang.String";
  }

  @NotNull
  public static String classClassName() {
    return "java.lang.Class";
  }
}
