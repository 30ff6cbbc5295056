package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.method.MethodInfo;
import com.alvero.ui.context.ComponentContext;

import java.util.List;

/**
 * Finds the methods of the context's session whose name matches what the user typed.
 */
public interface SearchProvider {
  @NotNull
  List<MethodInfo> findMethods(@NotNull ComponentContext context, @NotNull String pattern);
}
