package com.alvero.session;

/**
 * The state of the connection to a profiler agent: TERMINATED once the agent no longer answers,
 * for example because the profiled application exited.
 */
public enum ControllerState {
  CONNECTED,
  TERMINATED
}
