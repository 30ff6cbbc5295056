/*
 * Lists five snapshot formats as enum constants.
 */
package com.alvero.g.allocation;

public enum SnapshotFormat {
  NODE_JS, HPROF_VANILLA, HPROF_ALVERO, PHD, JFR
}
