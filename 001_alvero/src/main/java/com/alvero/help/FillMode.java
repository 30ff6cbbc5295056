package com.alvero.help;

import java.awt.GridBagConstraints;

/**
 * How a component grows to fill its grid cell.
 */
public enum FillMode {
  NONE(GridBagConstraints.NONE),
  HORIZONTAL(GridBagConstraints.HORIZONTAL),
  VERTICAL(GridBagConstraints.VERTICAL),
  BOTH(GridBagConstraints.BOTH);

  final int value;

  FillMode(int value) {
    this.value = value;
  }
}
