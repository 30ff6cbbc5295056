package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.ObjectBitSet;

/**
 * The object count and shallow size of a set.
 */
public final class ObjectSetStats {
  public final int count;
  public final long shallowSize;

  public ObjectSetStats(@NotNull ObjectBitSet objects) {
    count = objects.count();
    shallowSize = objects.getMemPart().getRetainedSetComputer().sizeOf(objects);
  }
}
