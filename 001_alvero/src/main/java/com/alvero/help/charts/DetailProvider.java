package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.help.timeline.Timeline;

/**
 * A text that tells more about a series' value at a point of the timeline.
 */
public interface DetailProvider {
  @NotNull
  String get(@NotNull Timeline timeline, int index);
}
