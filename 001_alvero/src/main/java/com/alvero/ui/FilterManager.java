package com.alvero.ui;

import com.alvero.annotations.NotNull;

/**
 * Holds the method filter that snapshots are opened with.
 */
public final class FilterManager {
  @NotNull private volatile MethodFilter filters = MethodFilter.DEFAULT;

  @NotNull
  public MethodFilter getFilters() {
    return filters;
  }

  public void setFilters(@NotNull MethodFilter filters) {
    this.filters = filters;
  }
}
