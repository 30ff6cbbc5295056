package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.List;

/**
 * The columns a view adds to a table's own ones: derived, sum, special and marker columns. The
 * tables of a recording have none of them.
 */
public final class ColumnProvider {
  @NotNull
  public List<DerivedColumn> getDerivedColumns(@NotNull Column column) {
    return List.of();
  }

  @NotNull
  public List<SumColumn> getSumColumns(@NotNull EventTable table) {
    return List.of();
  }

  @Nullable
  public SpecialColumn getSpecialColumn(@NotNull EventTable table) {
    return null;
  }

  @Nullable
  public MarkerColumn getMarkerColumn(@NotNull EventTable table) {
    return null;
  }
}
