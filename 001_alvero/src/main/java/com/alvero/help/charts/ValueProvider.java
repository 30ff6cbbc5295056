package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.help.timeline.Timeline;

/**
 * The value a series has at a point of the timeline.
 */
public interface ValueProvider {
  double get(@NotNull Timeline timeline, int index);
}
