/*
 * Produces a copy of a SortableList ordered by the given comparator and binds it to the source in
 * EQUALS mode so it follows later source changes. Each getSorted call builds a new sorted list and
 * a new binding.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.help.list.SortableList;
import com.alvero.help.list.binding.ListBinder;

import java.util.Comparator;

public final class SortedView<ElementType> {
  @NotNull private final SortableList<ElementType> source;
  @NotNull private final Comparator<? super ElementType> comparator;

  public SortedView(@NotNull final SortableList<ElementType> source, @NotNull final Comparator<? super ElementType> comparator) {
    this.source = source;
    this.comparator = comparator;
  }

  @NotNull
  public SortableList<ElementType> getSorted() {
    final SortableList<ElementType> sorted = source.toBuilder().sortedBy(comparator).build();
    new ListBinder<ElementType>(source, sorted, ListBinder.Mode.EQUALS).bind();
    return sorted;
  }
}
