package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.SnapshotInfo;

/**
 * A GC root: the object, the object it was recorded for (0 if none) and its kind.
 */
public final class GcRoot {
  public final int objectId;
  public final int originalId;
  @NotNull
  public final RootType type;

  public GcRoot(int objectId, int originalId, @NotNull RootType type) {
    this.objectId = objectId;
    this.originalId = originalId;
    this.type = type;
  }

  @Nullable
  public String getLabel(@NotNull SnapshotInfo snapshotInfo) {
    return type.getLabel();
  }
}
