package com.alvero.method;

/**
 * A (thread, frame) pair packed into one long: the thread in the high half, the frame in the low.
 */
public final class PackedTfi {
  private PackedTfi() {
  }

  public static long pack(int thread, int frame) {
    return ((long) thread << 32) | (frame & 0xFFFFFFFFL);
  }

  public static int getThread(long packedTfi) {
    return (int) (packedTfi >>> 32);
  }

  public static int getFrame(long packedTfi) {
    return (int) packedTfi;
  }
}
