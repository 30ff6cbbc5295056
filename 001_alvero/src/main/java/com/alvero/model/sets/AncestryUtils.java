/*
 * Closes an Ancestry when one is given and does nothing when given null.
 */
package com.alvero.model.sets;

import com.alvero.annotations.Nullable;
import com.alvero.method.bits.Ancestry;

public final class AncestryUtils {
  private AncestryUtils() {
  }

  public static void close(@Nullable Ancestry ancestry) {
    if (ancestry != null) ancestry.close();
  }
}
