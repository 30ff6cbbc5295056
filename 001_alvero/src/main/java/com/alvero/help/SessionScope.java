package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;

/**
 * The whole of a session as what a view counts: every frame of every thread.
 */
public final class SessionScope {
  @NotNull public final ProfilingSession session;

  public SessionScope(@NotNull ProfilingSession session) {
    this.session = session;
  }
}
