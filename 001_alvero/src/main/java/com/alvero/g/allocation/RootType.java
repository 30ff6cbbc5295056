package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

/**
 * Kinds of GC roots, each one bit of a root's flags. {@link #GC_ROOTS} stands for all of them.
 */
public enum RootType {
  JNI_GLOBAL(0x01, "JNI global"),
  JNI_LOCAL(0x02, "JNI local"),
  JAVA_FRAME(0x04, "Stack local"),
  NATIVE_STACK(0x08, "Native stack"),
  STICKY_CLASS(0x10, "System class"),
  THREAD(0x20, "Thread"),
  MONITOR(0x40, "Monitor used"),
  OTHER(0x80, "Other root"),
  GC_ROOTS(0xff, "GC root");

  /**
   * None of the kinds is weak.
   */
  public static final int WEAK_MASK = 0;

  private final int mask;
  @NotNull
  private final String label;

  RootType(int mask, @NotNull String label) {
    this.mask = mask;
    this.label = label;
  }

  public int getMask() {
    return mask;
  }

  public boolean isWeak() {
    return (mask & WEAK_MASK) != 0;
  }

  @NotNull
  public String getLabel() {
    return label;
  }
}
