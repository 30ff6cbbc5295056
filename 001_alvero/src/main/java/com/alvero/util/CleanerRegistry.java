package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.lang.ref.Cleaner;

/** The program's one Cleaner, whose thread runs the clean-up of unreachable objects. */
public final class CleanerRegistry {
  private static final Cleaner CLEANER = Cleaner.create();

  private CleanerRegistry() {
  }

  public static @NotNull Cleaner getCleaner() {
    return CLEANER;
  }
}
