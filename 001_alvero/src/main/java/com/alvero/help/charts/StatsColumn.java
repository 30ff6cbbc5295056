/*
 * Describes one chart series. It holds the name the legend shows, the provider of the plotted
 * value at each timeline point, and an optional provider of detail text per point. All three are
 * final and set once in the constructor. The detail provider may be null.
 */
package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * One series of a chart: its name, its values and, optionally, a detail text per point.
 */
public final class StatsColumn {
  @NotNull private final String name;
  @NotNull private final ValueProvider mainValueProvider;
  @Nullable private final DetailProvider detailValueProvider;

  public StatsColumn(@NotNull String name, @NotNull ValueProvider mainValueProvider,
                     @Nullable DetailProvider detailValueProvider) {
    this.name = name;
    this.mainValueProvider = mainValueProvider;
    this.detailValueProvider = detailValueProvider;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public ValueProvider getMainValueProvider() {
    return mainValueProvider;
  }

  @Nullable
  public DetailProvider getDetailValueProvider() {
    return detailValueProvider;
  }
}
