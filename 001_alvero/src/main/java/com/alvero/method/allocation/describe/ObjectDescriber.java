package com.alvero.method.allocation.describe;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.d.reference.HeapLookups;
import com.alvero.util.TextUtils;

/**
 * A short text for an object: its "name" string field if it has one, else its label.
 */
public final class ObjectDescriber {
  public static final ObjectDescriber DEFAULT = new ObjectDescriber();

  private ObjectDescriber() {
  }

  @NotNull
  public String describe(@NotNull HeapSnapshot heap, int id) {
    String name = HeapLookups.readStringField(heap, id, "name", null, false);
    return name != null ? TextUtils.quote(name) : heap.getObjectLabel(id);
  }
}
