package com.alvero.help.charts;

import com.alvero.annotations.NotNull;

import java.awt.Graphics2D;

/**
 * Painted over a chart after its lines.
 */
public interface ChartOverlay {
  void paint(@NotNull Graphics2D g, @NotNull TelemetryChart<?> chart);
}
