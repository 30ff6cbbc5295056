/*
 * The ways an object can be reached, or not, in a snapshot.
 */
package com.alvero.g.allocation;

public enum Reachability {
  UNREACHABLE, STRONG, FINALIZER, WEAK_OR_SOFT
}
