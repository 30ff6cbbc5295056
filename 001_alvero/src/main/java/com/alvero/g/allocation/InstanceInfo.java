/*
 * Labels a class loader object for display and grouping. toString joins the loader's class name
 * with its class's describer text, and appends the index in parentheses unless markUnique was
 * called first. Object id 0 is shown as the bootstrap loader.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.help.views.summary.AggregateKey;

/**
 * A class loader instance, numbered among the loaders that have the same description.
 */
public final class InstanceInfo implements AggregateKey {
  @NotNull
  private final HeapSnapshot heap;
  private final int objectId;
  private final int index;
  private boolean unique;

  InstanceInfo(@NotNull HeapSnapshot heap, int objectId, int index) {
    this.heap = heap;
    this.objectId = objectId;
    this.index = index;
  }

  public int getObjectId() {
    return objectId;
  }

  void markUnique() {
    unique = true;
  }

  @Override
  public String toString() {
    if (objectId == 0) return "<Bootstrap class loader>";
    String name = heap.getClassOf(objectId).getName() + " " + heap.getClassOf(objectId).getDescriber().describe(heap, objectId);
    // With index 2 and no markUnique call, the result is "name (2)"; after markUnique it is just
    // the name.
    return unique ? name : name + " (" + index + ")";
  }
}
