/*
 * Placements in a grid cell; value holds the GridBagConstraints anchor constant of the same name.
 */
package com.alvero.help;

import java.awt.GridBagConstraints;

/**
 * Where a component sits in its grid cell.
 */
public enum Anchor {
  CENTER(GridBagConstraints.CENTER),
  NORTH(GridBagConstraints.NORTH),
  NORTHWEST(GridBagConstraints.NORTHWEST),
  WEST(GridBagConstraints.WEST),
  EAST(GridBagConstraints.EAST),
  BASELINE_LEADING(GridBagConstraints.BASELINE_LEADING);

  final int value;

  Anchor(int value) {
    this.value = value;
  }
}
