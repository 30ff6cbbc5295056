package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

/**
 * The index of allocation frames over a snapshot's objects.
 */
public final class FrameIndex {
  @NotNull
  final HeapSnapshot heap;

  FrameIndex(@NotNull HeapSnapshot heap) {
    this.heap = heap;
  }
}
