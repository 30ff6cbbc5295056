/*
 * Copies the given groups and sorts the copy by getIndex, leaving the caller's collection
 * untouched.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Loader groups, in index order.
 */
public final class ClassSet {
  @NotNull
  public final List<LoaderGroup> groups;

  public ClassSet(@NotNull Collection<LoaderGroup> groups) {
    ArrayList<LoaderGroup> sorted = new ArrayList<>(groups);
    // Groups with equal indexes keep their input order, since List.sort is stable.
    sorted.sort(Comparator.comparingInt(LoaderGroup::getIndex));
    this.groups = sorted;
  }
}
