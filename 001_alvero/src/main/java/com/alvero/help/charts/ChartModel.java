package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.timeline.Timeline;

import java.util.List;

/**
 * What a chart plots: the series over a timeline, the time range shown, a selected range, the
 * decorations and an overlay. The with methods change this model and return it, so a changed
 * version is made as copy().with...().
 *
 * @param <T> what the chart's values are read from
 */
public final class ChartModel<T> {
  @NotNull private final Timeline timeline;
  @NotNull private final List<StatsColumn> columns;
  @NotNull private TimeRange timeRange;
  @Nullable private RangeSelection selection;
  @NotNull private ChartDecorations decorations = ChartDecorations.standard();
  @Nullable private ChartOverlay overlay;

  /**
   * Shows the whole timeline.
   */
  public ChartModel(@NotNull Timeline timeline, @NotNull List<StatsColumn> columns) {
    this.timeline = timeline;
    this.columns = columns;
    this.timeRange = timeline.size() == 0
        ? TimeRange.between(0, 0)
        : TimeRange.between(timeline.getUptime(0), timeline.getUptime(timeline.size() - 1));
  }

  @NotNull
  public ChartModel<T> copy() {
    ChartModel<T> result = new ChartModel<>(timeline, columns);
    result.timeRange = timeRange;
    result.selection = selection;
    result.decorations = decorations;
    result.overlay = overlay;
    return result;
  }

  @NotNull
  public Timeline getTimeline() {
    return timeline;
  }

  @NotNull
  public List<StatsColumn> getColumns() {
    return columns;
  }

  @NotNull
  public TimeRange getTimeRange() {
    return timeRange;
  }

  @Nullable
  public RangeSelection getSelection() {
    return selection;
  }

  @NotNull
  public ChartDecorations getDecorations() {
    return decorations;
  }

  @Nullable
  public ChartOverlay getOverlay() {
    return overlay;
  }

  @NotNull
  public ChartModel<T> withTimeRange(@NotNull TimeRange timeRange) {
    this.timeRange = timeRange;
    return this;
  }

  @NotNull
  public ChartModel<T> withSelection(@Nullable RangeSelection selection) {
    this.selection = selection;
    return this;
  }

  @NotNull
  public ChartModel<T> withDecorations(@NotNull ChartDecorations decorations) {
    this.decorations = decorations;
    return this;
  }

  @NotNull
  public ChartModel<T> withOverlay(@Nullable ChartOverlay overlay) {
    this.overlay = overlay;
    return this;
  }
}
