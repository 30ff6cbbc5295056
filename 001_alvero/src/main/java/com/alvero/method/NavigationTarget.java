package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * An event row to show: the model it belongs to and the row's index.
 */
public final class NavigationTarget {
  @NotNull public final AppModel model;
  public final int row;

  public NavigationTarget(@NotNull AppModel model, int row) {
    this.model = model;
    this.row = row;
  }
}
