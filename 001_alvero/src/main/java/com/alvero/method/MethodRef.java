package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.model.ConstantPool;
import com.alvero.model.MethodSignature;
import com.alvero.types.ClassRef;

/**
 * What a call-tree row that stands for a method holds: the id of its frame. {@link #of} interns the
 * name part of a method, which the method table resolves records into.
 */
public interface MethodRef {
  int getMethodId();

  /**
   * 0 is the root of the frame table and negative ids end parent chains, so neither names a
   * method.
   */
  static boolean isValid(int methodId) {
    return methodId > 0;
  }

  @NotNull
  static Named of(@NotNull ConstantPool pool, @NotNull ClassRef declaringClass,
                  @NotNull MethodSignature signature, @NotNull String name) {
    return pool.intern(new Named(declaringClass, signature, name));
  }

  /**
   * Class, signature and name of a method; equal parts are equal references.
   */
  final class Named {
    @NotNull private final ClassRef declaringClass;
    @NotNull private final MethodSignature signature;
    @NotNull private final String name;

    private Named(@NotNull ClassRef declaringClass, @NotNull MethodSignature signature, @NotNull String name) {
      this.declaringClass = declaringClass;
      this.signature = signature;
      this.name = name;
    }

    @NotNull
    public String getName() {
      return name;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Named)) {
        return false;
      }
      Named other = (Named) o;
      return name.equals(other.name) && declaringClass.equals(other.declaringClass) && signature.equals(other.signature);
    }

    @Override
    public int hashCode() {
      return (declaringClass.hashCode() * 31 + signature.hashCode()) * 31 + name.hashCode();
    }
  }
}
