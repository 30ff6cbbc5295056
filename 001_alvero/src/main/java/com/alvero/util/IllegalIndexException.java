package com.alvero.util;

import com.alvero.annotations.Nullable;

/**
 * A value the code has no case for.
 */
public class IllegalIndexException extends RuntimeException {
  public IllegalIndexException(@Nullable Object value) {
    super("Unexpected value: " + value);
  }
}
