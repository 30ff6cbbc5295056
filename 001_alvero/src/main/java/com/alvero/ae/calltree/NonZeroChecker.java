/*
 * Reports whether any measure has a non-zero value for a count, reading it per node when a
 * finalizer is given.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;

public class NonZeroChecker {
  
  public static boolean hasNonZeroValue(@Nullable FinalizerInfo finalizer, int count, @NotNull Measure[] columns) {
    for (Measure measure : columns) {
      long value = finalizer == null ? measure.getValue(count) : measure.getValueForNode(finalizer, count);
      if (Math.abs(value) != 0)
        return true;
    }
    return false;
  }
}
