package com.alvero.ui.table.renderers;

import com.alvero.annotations.NotNull;
import com.alvero.help.LongSink;
import com.alvero.ui.table.ClassRow;

/**
 * The count of a class-list row, with its share of the total of the last load.
 */
public final class CountColumnValue extends LongSink<ClassRow> {
  /**
   * A count and the total it is a share of; ordered by count.
   */
  public record Share(long count, long total) implements Comparable<Share> {
    @Override
    public int compareTo(@NotNull Share other) {
      return Long.compare(count, other.count);
    }
  }

  private long total;

  public void setTotal(long total) {
    this.total = total;
  }

  @Override
  protected void update(@NotNull ClassRow row) {
    setValue(row.count);
  }

  @Override
  @NotNull
  public Object getCellValue(@NotNull ClassRow row) {
    return new Share(row.count, total);
  }
}
