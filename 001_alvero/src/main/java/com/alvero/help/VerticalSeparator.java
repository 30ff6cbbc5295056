package com.alvero.help;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A vertical line between two groups of a row.
 */
public class VerticalSeparator extends JSeparator {
  public VerticalSeparator() {
    super(SwingConstants.VERTICAL);
  }
}
