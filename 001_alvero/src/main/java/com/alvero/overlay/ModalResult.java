package com.alvero.overlay;

/**
 * Wraps an int code. isConfirmed is true only for code 0.
 */
public final class ModalResult {
  private final int code;

  public ModalResult(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public boolean isConfirmed() {
    return code == 0;
  }
}
