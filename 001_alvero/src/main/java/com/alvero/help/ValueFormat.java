package com.alvero.help;

/**
 * How a measure's values are shown.
 */
public enum ValueFormat {
  /**
   * The value divided by the measure's unit divisor, as a number.
   */
  VALUE_AS_IS
}
