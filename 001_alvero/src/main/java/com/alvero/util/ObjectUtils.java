/*
 * Returns value unless it is null, in which case it returns defaultValue; both arguments are
 * evaluated before the call.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static <T> @NotNull T notNullOr(@Nullable T value, @NotNull T defaultValue) {
    return value != null ? value : defaultValue;
  }
}
