/*
 * Wraps a table selection's lead cell, or null when nothing is selected. Callers check isEmpty
 * before getLead, because getLead throws on an empty selection.
 */
package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A table's selection as seen from its lead cell.
 */
public final class Selection {
  @Nullable private final Cell<?> lead;

  public Selection(@Nullable Cell<?> lead) {
    this.lead = lead;
  }

  public boolean isEmpty() {
    return lead == null;
  }

  @NotNull
  public Cell<?> getLead() {
    if (lead == null) {
      throw new IllegalStateException("Nothing is selected");
    }
    return lead;
  }
}
