package com.alvero.help.table;

import com.alvero.annotations.NotNull;

/**
 * Decides which rows of a tree table are shown.
 */
@FunctionalInterface
public interface Sorter<T> {
  boolean accept(@NotNull T node);
}
