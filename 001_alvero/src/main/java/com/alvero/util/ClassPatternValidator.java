package com.alvero.util;

import com.alvero.annotations.Nullable;

/** Checks class name patterns: comma-separated names in which '*' stands for any text. */
public final class ClassPatternValidator {
  private ClassPatternValidator() {
  }

  /** Returns the error to show, or null when the pattern is good. */
  public static @Nullable String check(@Nullable String pattern, boolean emptyAllowed) {
    if (pattern == null || pattern.trim().isEmpty()) {
      return emptyAllowed ? null : "Class pattern is empty";
    }
    for (String part : pattern.split(",")) {
      String name = part.trim();
      if (!name.matches("[\\p{javaJavaIdentifierPart}.*$]+")) {
        return "Invalid class pattern '" + name + "'";
      }
    }
    return null;
  }
}
