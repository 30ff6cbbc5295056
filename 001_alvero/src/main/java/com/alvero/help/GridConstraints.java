/*
 * A GridBagConstraints built from grid position, span, weights, the int values of the anchor and
 * fill enums, and insets, with no internal padding.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints for a cell at (x, y) spanning width x height cells.
 */
public final class GridConstraints extends GridBagConstraints {
  public GridConstraints(int x, int y, int width, int height, double weightX, double weightY,
                         @NotNull Anchor anchor, @NotNull FillMode fill) {
    // Zero insets are used when none are given.
    this(x, y, width, height, weightX, weightY, anchor, fill, new Insets(0, 0, 0, 0));
  }

  public GridConstraints(int x, int y, int width, int height, double weightX, double weightY,
                         @NotNull Anchor anchor, @NotNull FillMode fill, @NotNull Insets insets) {
    super(x, y, width, height, weightX, weightY, anchor.value, fill.value, insets, 0, 0);
  }
}
