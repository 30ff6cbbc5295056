package com.alvero.util;

/**
 * The processor architecture a runtime was built for.
 */
public enum Architecture {
  UNKNOWN,
  X86_64,
  X86_32,
  ARM_64,
}
