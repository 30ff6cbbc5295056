/*
 * Presents a MetricDescriptor as a DescribedItem, passing its index and description straight
 * through unchanged.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

public class DescriptorAdapter implements DescribedItem {

  public DescriptorAdapter(@NotNull MetricDescriptor d) {
    this.descriptor = d;
  }

  public int getIndex() {
    return descriptor.index;
  }

  public @NotNull String getDescription() {
    final String r = descriptor.description;
    if (r == null) throw new IllegalStateException("Method must not return null");
    return r;
  }

  @NotNull private final MetricDescriptor descriptor;
}
