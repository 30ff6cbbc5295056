package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

/**
 * The index of event-table rows over a snapshot's objects.
 */
public final class TableIndex {
  @NotNull
  final HeapSnapshot heap;

  TableIndex(@NotNull HeapSnapshot heap) {
    this.heap = heap;
  }
}
