package com.alvero.types;

import com.alvero.annotations.NotNull;
import com.alvero.model.ConstantPool;

/**
 * A class named by its fully qualified name, such as "java.util.Map$Entry", as the pool's name
 * resolver restores it. Equal names are equal references, whatever pool interned them.
 */
public final class ClassRef {
  @NotNull private final String className;

  private ClassRef(@NotNull String className) {
    this.className = className;
  }

  @NotNull
  public static ClassRef of(@NotNull ConstantPool pool, @NotNull String className) {
    return pool.intern(new ClassRef(pool.getNameResolver().resolve(className)));
  }

  @NotNull
  public String getClassName() {
    return className;
  }

  /**
   * The name after the last dot: "Map$Entry" for "java.util.Map$Entry".
   */
  @NotNull
  public String getShortName() {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * Empty for a class in the default package.
   */
  @NotNull
  public String getPackageName() {
    int dot = className.lastIndexOf('.');
    return dot < 0 ? "" : className.substring(0, dot);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ClassRef && ((ClassRef) o).className.equals(className);
  }

  @Override
  public int hashCode() {
    return className.hashCode();
  }

  @Override
  public String toString() {
    return className;
  }
}
