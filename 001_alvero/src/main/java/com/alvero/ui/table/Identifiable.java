package com.alvero.ui.table;

/**
 * A row that stands for one item, known by its number.
 */
public interface Identifiable {
  int identity();
}
