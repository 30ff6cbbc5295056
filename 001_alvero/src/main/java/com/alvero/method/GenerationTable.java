package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;

/**
 * The descriptions of a snapshot's object generations by number; null where a number is unused.
 */
public final class GenerationTable {
  @NotNull
  private final ArrayList<String> descriptions = new ArrayList<>();

  public int size() {
    return descriptions.size();
  }

  @Nullable
  public String get(int generation) {
    return descriptions.get(generation);
  }
}
