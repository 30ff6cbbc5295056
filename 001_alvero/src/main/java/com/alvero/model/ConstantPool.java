package com.alvero.model;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.HashMap;

/**
 * Interns the class, signature and method references of the method tables bound to it. Tables
 * built against pools with equal keys resolve to the same names.
 */
public final class ConstantPool {
  public static final ConstantPool DEFAULT = new ConstantPool("default");

  @NotNull private final String key;
  @NotNull private final HashMap<Object, Object> interned = new HashMap<>();

  public ConstantPool(@NotNull String key) {
    this.key = key;
  }

  @NotNull
  public String getKey() {
    return key;
  }

  /**
   * Returns the instance equal to ref that was interned first.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public synchronized <T> T intern(@NotNull T ref) {
    return (T) interned.computeIfAbsent(ref, k -> k);
  }

  /**
   * A missing source name stays missing: the class name alone does not tell the file.
   */
  @Nullable
  public String resolveSourceName(@Nullable String sourceName, @NotNull String className) {
    return sourceName == null || sourceName.isEmpty() ? null : intern(sourceName);
  }
}
