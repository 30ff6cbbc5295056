package com.alvero.method;

/**
 * A column whose values refer to rows of another table.
 */
public interface ForeignKeyColumn {
  int getTargetTableId();

  /**
   * The value that identifies the referenced row.
   */
  long getKeyValue(int row);

  /**
   * The index of the referenced row in the target table.
   */
  int getReferencedIndex(int row);
}
