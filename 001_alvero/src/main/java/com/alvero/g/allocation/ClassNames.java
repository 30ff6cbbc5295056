/*
 * Supplies the fixed qualified names of a few core JDK types and turns slash-separated or JVM
 * descriptor class names into dotted names with "[]" suffixes.
 */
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
    return "java.lang.Object[]";
  }

  @NotNull
  public static String stringClassName() {
    return "java.lang.String";
  }

  /**
   * A class name as the snapshot shows it: "java.lang.String[]" for "[Ljava/lang/String;", and
   * "java.util.Map$Entry" for "java/util/Map$Entry".
   */
  @NotNull
  public static String normalize(@NotNull String className) {
    String name = className.trim().replace('/', '.');
    int dims = 0;
    while (dims < name.length() && name.charAt(dims) == '[') dims++;
    if (dims == 0) return name;
    String element = name.substring(dims);
    // An object element descriptor loses its leading "L" and trailing ";".
    if (element.startsWith("L") && element.endsWith(";")) {
      element = element.substring(1, element.length() - 1);
    } else if (element.length() == 1) {
      // A single-letter primitive code is mapped by its position, so "[[I" gives dims 2, index 4
      // and "int[][]"; an unknown letter is kept as it is.
      int type = "ZBCSIJFD".indexOf(element.charAt(0));
      if (type >= 0) element = new String[]{"boolean", "byte", "char", "short", "int", "long", "float", "double"}[type];
    }
    return element + "[]".repeat(dims);
  }

  @NotNull
  public static String classClassName() {
    return "java.lang.Class";
  }
}
