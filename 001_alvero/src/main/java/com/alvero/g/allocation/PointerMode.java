package com.alvero.g.allocation;

/**
 * How the profiled 64-bit JVM stored references.
 */
public enum PointerMode {
  _64_BIT_FULL, _64_BIT_COMPRESSED
}
