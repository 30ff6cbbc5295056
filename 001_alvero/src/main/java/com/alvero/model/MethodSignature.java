package com.alvero.model;

import com.alvero.annotations.NotNull;

/**
 * A method's parameter list in readable form with fully qualified types, such as
 * "(int, java.lang.String)". Equal texts are equal signatures.
 */
public final class MethodSignature {
  @NotNull private final String text;

  private MethodSignature(@NotNull String text) {
    this.text = text;
  }

  @NotNull
  public static MethodSignature of(@NotNull ConstantPool pool, @NotNull String text) {
    return pool.intern(new MethodSignature(text));
  }

  @NotNull
  public String getText() {
    return text;
  }

  /**
   * The parameter list with simple type names: "(int, String)".
   */
  @NotNull
  public String getDisplayText() {
    StringBuilder result = new StringBuilder(text.length());
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : ',';
      if (c == '(' || c == ')' || c == ',' || c == ' ') {
        String type = text.substring(start, i);
        result.append(type, type.lastIndexOf('.') + 1, type.length());
        if (i < text.length()) {
          result.append(c);
        }
        start = i + 1;
      }
    }
    return result.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MethodSignature && ((MethodSignature) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
