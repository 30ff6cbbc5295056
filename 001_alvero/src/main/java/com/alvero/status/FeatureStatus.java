package com.alvero.status;

/**
 * Whether a feature of the profiled application is on, as far as the agent can tell.
 */
public enum FeatureStatus {
  ON,
  OFF,
  UNSUPPORTED,
  UNKNOWN
}
