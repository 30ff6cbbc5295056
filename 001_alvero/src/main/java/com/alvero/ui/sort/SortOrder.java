/*
 * Sort directions: ascending and descending.
 */
package com.alvero.ui.sort;

public enum SortOrder {
  ASC,
  DESC
}
