package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * An event row to show: a row of a table, or an event of the model by its record number.
 */
public final class NavigationTarget {
  @Nullable public final AppModel model;
  @Nullable public final EventTable table;
  public final int row;

  public NavigationTarget(@NotNull AppModel model, int row) {
    this.model = model;
    this.table = null;
    this.row = row;
  }

  public NavigationTarget(@NotNull EventTable table, int row) {
    this.model = null;
    this.table = table;
    this.row = row;
  }
}
