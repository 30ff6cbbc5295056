package com.alvero.ui.threaddump;

/**
 * Which rows of a thread dump table are expanded when new rows are shown.
 */
public enum ExpandPolicy {
  /**
   * Every top-level row, so each thread shows its stack.
   */
  DEFAULT
}
