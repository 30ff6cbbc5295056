package com.alvero.ae.monitor;

import com.alvero.annotations.NotNull;
import com.alvero.help.measures.MeasureWrappers;

/**
 * The measure a wait tree is weighed and first sorted by: the wait time of the time tree. Hidden
 * at first, as the time and count trees have their own columns.
 */
final class CombinedTree extends MeasureWrappers.DelegatingMeasure {
  CombinedTree(@NotNull WaitTimeTree time, @NotNull WaitCountTree count) {
    super(time);
  }

  @Override
  @NotNull
  public String getName() {
    return "Wait time";
  }

  @Override
  public boolean isDefault() {
    return false;
  }
}
