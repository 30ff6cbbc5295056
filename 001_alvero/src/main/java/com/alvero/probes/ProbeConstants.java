package com.alvero.probes;

/**
 * Row ids of probe event tables.
 */
public final class ProbeConstants {
  /**
   * The id of no row, such as the longest event of a place whose events were all dropped.
   */
  public static final int NO_ROW = -1;

  private ProbeConstants() {
  }

  public static boolean shouldIgnoreRow(int rowId) {
    return rowId <= NO_ROW;
  }
}
