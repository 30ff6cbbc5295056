package com.alvero.ui;

import com.alvero.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the methods that call trees show from the filtered ones: a method is filtered when its
 * class name starts with one of the filter's package prefixes.
 */
public final class MethodFilter {
  /**
   * Filters the JDK's own packages.
   */
  public static final MethodFilter DEFAULT = new MethodFilter("java.", "javax.", "jdk.", "sun.", "com.sun.");

  /**
   * Filters nothing.
   */
  public static final MethodFilter NONE = new MethodFilter();

  @NotNull private final List<String> prefixes;

  public MethodFilter(@NotNull String... prefixes) {
    this.prefixes = List.copyOf(Arrays.asList(prefixes));
  }

  /**
   * True when the filter applies to the method, which call trees then show as a filtered method
   * (its MethodInfo is enabled for filtering).
   */
  public boolean accepts(@NotNull String className, @NotNull String methodName, @NotNull String signature) {
    for (String prefix : prefixes) {
      if (className.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MethodFilter && ((MethodFilter) o).prefixes.equals(prefixes);
  }

  @Override
  public int hashCode() {
    return prefixes.hashCode();
  }
}
