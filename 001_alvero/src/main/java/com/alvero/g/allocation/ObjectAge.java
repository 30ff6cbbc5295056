package com.alvero.g.allocation;

/**
 * How long before the snapshot an object was allocated; 0 when that is not known.
 */
public final class ObjectAge {
  public final long ageMs;

  private ObjectAge(long ageMs) {
    this.ageMs = ageMs;
  }

  public static ObjectAge of(long ageMs) {
    return new ObjectAge(ageMs);
  }
}
