/*
 * Immutable pair of an index and a readable description; EMPTY is a shared zero-length array for
 * callers with no descriptors.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

public class MetricDescriptor {
  public static final MetricDescriptor[] EMPTY = new MetricDescriptor[0];
  public final int index;
  /** Human readable description */
  @NotNull public final String description;

  public MetricDescriptor(
      int index,
      @NotNull String description) {
    this.index = index;
    this.description = description;
  }
}
