package com.alvero.ui.grouping.model;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * A group that objects of a heap snapshot are put in.
 */
public interface SetElement {
  int getOrder(@NotNull HeapSnapshot heapSnapshot);

  boolean isComposite();
}
