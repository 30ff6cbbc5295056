package com.alvero.method;

public final class Frames {
  private Frames() {
  }

  /**
   * Every frame but the root stands for a method call.
   */
  public static boolean isMethodFrame(int frame) {
    return frame > 0;
  }
}
