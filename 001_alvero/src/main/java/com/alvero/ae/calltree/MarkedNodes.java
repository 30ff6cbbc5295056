package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.bits.Ancestry;

/**
 * Records the ids newly marked for one root, so that the undo of an expansion clears them again.
 */
public final class MarkedNodes {
  @Nullable2 public final FinalizerInfo root;
  @NotNull private final a.a.r markedIds = new a.a.r();

  public MarkedNodes(@Nullable2 FinalizerInfo root) {
    this.root = root;
  }

  void markNode(@NotNull Ancestry marks, int methodId) {
    // Ids already marked in marks are skipped, so an id reaches markedIds at most once per call
    // sequence on the same marks.
    if (!marks.contains(methodId)) {
      marks.mark(methodId);
      markedIds.dK(methodId);
    }
  }

  void applyMarks(@NotNull Ancestry marks) {
    for (int i = 0; i < markedIds.size(); i++) {
      marks.unmark(markedIds.cP(i));
    }
  }
}
