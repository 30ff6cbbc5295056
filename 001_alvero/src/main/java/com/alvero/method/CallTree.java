package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.cpu.TimeAccumulator;

/**
 * What the CPU columns read: a model's current session, or one session of it.
 */
public final class CallTree {
  @NotNull private final AppModel appModel;
  @Nullable private final ProfilingSession session;

  /**
   * With a null session the columns follow the model's current session.
   */
  public CallTree(@NotNull AppModel appModel, @Nullable ProfilingSession session) {
    this.appModel = appModel;
    this.session = session;
  }

  @NotNull
  public AppModel getAppModel() {
    return appModel;
  }

  @NotNull
  public ProfilingSession getSession() {
    return session != null ? session : appModel.getSession();
  }

  @NotNull
  public TimeAccumulator getTimeAccumulator() {
    return getSession().getTimeAccumulator();
  }
}
