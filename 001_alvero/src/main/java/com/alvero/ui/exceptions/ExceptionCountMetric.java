/*
 * Allocation-style metric reused for exception counts: its per-frame and per-thread maps start
 * empty and are filled by ExceptionCallTreeBuilder through update, and its name and description
 * come from static strings that the class list columns also use.
 */
package com.alvero.ui.exceptions;

import collections.primitive.IntKeyMap;
import primitives.maps.IntLongMap;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.AbstractAllocationMetric;

public class ExceptionCountMetric extends AbstractAllocationMetric {
  public ExceptionCountMetric() {
    super(new IntLongMap(), new IntKeyMap<>());
  }

  public static @NotNull String countLabel() {
    return "Count";
  }

  @Override
  public @NotNull String getName() {
    return countLabel();
  }

  public static @NotNull String exceptionCountDescription() {
    return "Number of thrown exceptions";
  }

  @Override
  public @NotNull String getDescription() {
    return exceptionCountDescription();
  }

  public boolean isCount() {
    return true;
  }
}
