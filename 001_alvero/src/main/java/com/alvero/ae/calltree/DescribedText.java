/*
 * Wraps a fixed string as a tree node that is also a described item, returned by getValue.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.DescribedItem;

public class DescribedText implements TreeNode, DescribedItem {
  private final @NotNull String text;

  public DescribedText(@NotNull String text) {
    this.text = text;
  }

  public @NotNull String getValue() {
    return text;
  }
}
