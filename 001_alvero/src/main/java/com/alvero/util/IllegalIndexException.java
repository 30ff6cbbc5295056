package com.alvero.util;

import com.alvero.annotations.Nullable;

/** A value, index or case that the code does not handle. */
public class IllegalIndexException extends RuntimeException {
  public IllegalIndexException(@Nullable Object value) {
    super("Unexpected value: " + value);
  }
}
