package com.alvero.help.charts;

import com.alvero.annotations.NotNull;

/**
 * What a chart paints besides its lines: the grid and the legend.
 */
public final class ChartDecorations {
  private static final ChartDecorations NONE = new ChartDecorations(false);
  private static final ChartDecorations STANDARD = new ChartDecorations(true);

  public final boolean gridAndLegend;

  private ChartDecorations(boolean gridAndLegend) {
    this.gridAndLegend = gridAndLegend;
  }

  @NotNull
  public static ChartDecorations none() {
    return NONE;
  }

  @NotNull
  public static ChartDecorations standard() {
    return STANDARD;
  }
}
