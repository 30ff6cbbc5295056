package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.ObjectBitSet;

/**
 * What the selected row of a view offers to object queries: a title, a description and the objects
 * it stands for.
 */
public interface NodeAction {
  @NotNull
  String getTitle();

  @NotNull
  String getDescription();

  /**
   * Marks the row's objects in the set.
   */
  void apply(@NotNull ObjectBitSet objects);
}
