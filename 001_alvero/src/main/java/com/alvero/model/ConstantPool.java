package com.alvero.model;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.deobfuscation.Deobfuscation;

import java.util.HashMap;

/**
 * Interns the class, signature and method references of the method tables bound to it, with the
 * class and method names its name resolver restores. Tables built against pools with equal keys
 * resolve to the same names.
 */
public final class ConstantPool {
  public static final ConstantPool DEFAULT = new ConstantPool("default");

  @NotNull private final String key;
  @NotNull private final Deobfuscation nameResolver;
  @NotNull private final HashMap<Object, Object> interned = new HashMap<>();

  public ConstantPool(@NotNull String key) {
    this.key = key;
    this.nameResolver = Deobfuscation.NONE;
  }

  /**
   * A pool that restores names through the read deobfuscation, keyed by its type.
   */
  public ConstantPool(@NotNull Deobfuscation nameResolver) {
    this.key = nameResolver.getType().getName();
    this.nameResolver = nameResolver;
  }

  @NotNull
  public String getKey() {
    return key;
  }

  @NotNull
  public Deobfuscation getNameResolver() {
    return nameResolver;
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
