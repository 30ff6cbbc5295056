package com.alvero.session;

/**
 * Whether a model is connected to a profiling agent.
 */
public enum SessionState {
  NOT_CONNECTED,
  CONNECTED;

  public boolean isConnected() {
    return this == CONNECTED;
  }
}
