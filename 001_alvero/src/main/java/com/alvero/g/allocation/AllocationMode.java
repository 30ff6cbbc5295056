package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;

/**
 * Type of allocation profiling.
 */
public enum AllocationMode {
  ALVERO,
  JFR;

  public static @NotNull AllocationMode forTree(@NotNull AppModel context) {
    // Delegates to the model's session, so a model and its session always agree.
    final AllocationMode r = forSession(context.getSession());
    if (r == null) throw new IllegalStateException("Method must not return null");
    return r;
  }

  public static @NotNull AllocationMode forSession(@NotNull ProfilingSession ps) {
    // JFR sessions map to JFR and all others to ALVERO, so the null check below never fires.
    final AllocationMode r = ps.isJfr() ? JFR : ALVERO;
    if (r == null) throw new IllegalStateException("Method must not return null");
    return r;
  }
}
