/*
 * Groups a set's objects by the web application the heap snapshot assigns to each object id, with
 * an object count and shallow size per application.
 */
package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.WebApplication;
import com.alvero.method.sets.ObjectBitSet;

/**
 * Per web application.
 */
public final class WebAppAggregate extends ObjectSetAggregate<WebApplication> {
  public WebAppAggregate(@NotNull ObjectBitSet objects) {
    super(objects);
  }

  @NotNull
  @Override
  protected WebApplication keyOf(@NotNull HeapSnapshot heap, int id) {
    return heap.getWebAppInfo(id);
  }
}
