package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The columns of an event table that its grouped table shows, and the columns its rows are grouped
 * by, in grouping order. Columns are known by key.
 */
public final class ColumnState {
  @NotNull private final HashSet<String> visible = new HashSet<>();
  @NotNull private final ArrayList<String> groupKeys = new ArrayList<>();

  public void addVisible(@NotNull String key) {
    visible.add(key);
  }

  public boolean isVisible(@NotNull String key) {
    return visible.contains(key);
  }

  public boolean isGrouping() {
    return !groupKeys.isEmpty();
  }

  @NotNull
  public List<String> getGroupKeys() {
    return groupKeys;
  }

  public boolean isGroupKey(@NotNull String key) {
    return groupKeys.contains(key);
  }

  void set(@NotNull Collection<String> visibleKeys, @NotNull List<String> groupKeys) {
    visible.clear();
    visible.addAll(visibleKeys);
    this.groupKeys.clear();
    this.groupKeys.addAll(groupKeys);
  }
}
