package com.alvero.util;

import com.alvero.annotations.Nullable;

/** A value that a callback hands back to its caller. */
public class ResultHolder<T> {
  private @Nullable T value;

  public @Nullable T get() {
    return value;
  }

  public void set(@Nullable T value) {
    this.value = value;
  }
}
