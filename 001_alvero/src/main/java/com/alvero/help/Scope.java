package com.alvero.help;

/**
 * What a view's measures count: CPU time, allocated objects, or anything else (monitors,
 * exceptions, probes).
 */
public enum Scope {
  CPU,
  ALLOCATIONS,
  OTHER
}
