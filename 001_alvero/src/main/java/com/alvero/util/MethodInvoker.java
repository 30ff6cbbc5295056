/*
 * Looks up one declared method once, makes it accessible, and calls it, rethrowing the method's
 * own exception.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a method that is not public, found by its name and parameter types. */
public final class MethodInvoker {
  private final @NotNull Method method;

  public MethodInvoker(@NotNull Class<?> type, @NotNull String name, @NotNull Class<?>... parameterTypes)
      throws NoSuchMethodException {
    // getDeclaredMethod finds only methods declared by type itself, not inherited ones; if nothing
    // matches, it throws NoSuchMethodException.
    method = type.getDeclaredMethod(name, parameterTypes);
    method.setAccessible(true);
  }

  public @Nullable Object invoke(@Nullable Object target, @Nullable Object... args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwrapping the cause lets callers see the exception the method itself threw instead of the
      // reflection wrapper.
      throw e.getCause();
    }
  }
}
