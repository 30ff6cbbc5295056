package com.alvero.util;

/** A boolean that a callback sets for its caller. */
public final class BooleanFlag {
  private boolean value;

  public boolean get() {
    return value;
  }

  public void set(boolean value) {
    this.value = value;
  }
}
