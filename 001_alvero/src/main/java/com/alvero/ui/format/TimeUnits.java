package com.alvero.ui.format;

import com.alvero.annotations.NotNull;

/**
 * Units a duration is shown in by CountFormat.formatTime(long, TimeUnits).
 */
public enum TimeUnits {
  MILLIS("ms");

  @NotNull public final String suffix;

  TimeUnits(@NotNull String suffix) {
    this.suffix = suffix;
  }
}
