/*
 * The severity of a log line, in declared order from plain message through warning to error.
 */
package com.alvero.version.diagnostics;

public enum Level {
  MESSAGE,
  WARNING,
  ERROR
}
