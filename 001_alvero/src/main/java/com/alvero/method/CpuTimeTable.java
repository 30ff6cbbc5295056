package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.protocol.generated.CpuProfilingTableProto;

import java.util.Arrays;

/**
 * CPU time in nanoseconds and invocation or sample count per tfi. A tfi past the table has 0 of
 * both.
 */
public final class CpuTimeTable {
  @NotNull private long[] times = new long[0];
  @NotNull private long[] counts = new long[0];
  private int size;
  @Nullable private CpuProfilingTableProto profilingTable;

  public synchronized void setTimes(int tfi, long time, long count) {
    if (tfi >= times.length) {
      int length = Math.max(tfi + 1, times.length * 2);
      times = Arrays.copyOf(times, length);
      counts = Arrays.copyOf(counts, length);
    }
    times[tfi] = time;
    counts[tfi] = count;
    size = Math.max(size, tfi + 1);
  }

  public synchronized long getTime(int tfi) {
    return tfi < size ? times[tfi] : 0;
  }

  public synchronized long getCount(int tfi) {
    return tfi < size ? counts[tfi] : 0;
  }

  public synchronized int size() {
    return size;
  }

  public synchronized boolean hasData() {
    return size > 0;
  }

  /**
   * True when some tfi has a count.
   */
  public synchronized boolean hasCounts() {
    for (int i = 0; i < size; i++) {
      if (counts[i] != 0) {
        return true;
      }
    }
    return false;
  }

  public void setProfilingTable(@NotNull CpuProfilingTableProto profilingTable) {
    this.profilingTable = profilingTable;
  }

  /**
   * The uptime window the CPU data covers; null when nothing was profiled.
   */
  @Nullable
  public CpuProfilingTableProto getProfilingTable() {
    return profilingTable;
  }
}
