/*
 * Named bit flags: each Flag pairs a name with a bit value and tests an int mask against it.
 * FlagSet keeps its flags in an unmodifiable list.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.util.List;

/**
 * Named bits of an int mask: every flag a mask can carry.
 */
public final class FlagSet {
  public static final class Flag {
    @NotNull private final String name;
    private final long value;

    public Flag(@NotNull String name, long value) {
      this.name = name;
      this.value = value;
    }

    public boolean isSet(int mask) {
      // True when any bit of value is also set in mask.
      return (mask & value) != 0;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @NotNull private final List<Flag> flags;

  public FlagSet(@NotNull Flag... flags) {
    this.flags = List.of(flags);
  }
}
