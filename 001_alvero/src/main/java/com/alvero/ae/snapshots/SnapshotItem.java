package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;

/**
 * A row of the snapshot tree: a snapshot file or a group of them.
 */
interface SnapshotItem {
  @NotNull SnapshotItem[] EMPTY = new SnapshotItem[0];
}
