package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.BitSetView;

/**
 * Visits the ids of a set in ascending order until {@link #visit} returns false.
 */
public abstract class SetVisitor {
  protected abstract boolean visit(int id);

  public final void visitAll(@NotNull BitSetView<?> set) {
    for (BitSetIterator it = set.iterator(); it.hasNext(); ) {
      if (!visit(it.next())) return;
    }
  }
}
