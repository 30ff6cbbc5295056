package com.alvero.help;

/**
 * Which call tree a table shows: the standard one of the session's frames.
 */
public enum TreeKind {
  STANDARD
}
