package com.alvero.ui.table;

import com.alvero.annotations.NotNull;

/**
 * A row of a class list: a class and its counts, and for the comparison of two snapshots the
 * count of the newer one and the difference.
 */
public final class ClassRow {
  @NotNull public final Object key;
  public long count;
  public long newCount;
  public long size;
  public long diff;
  public long sizeDiff;

  public ClassRow(@NotNull Object key, long count, long newCount, long size, long diff, long sizeDiff) {
    this.key = key;
    this.count = count;
    this.newCount = newCount;
    this.size = size;
    this.diff = diff;
    this.sizeDiff = sizeDiff;
  }

  @NotNull
  public String getName() {
    return key.toString();
  }
}
