package com.alvero.ui.tree;

/**
 * VALUE: a column of numbers, right-aligned and sorted largest first.
 */
public enum ColumnKind {
  VALUE
}
