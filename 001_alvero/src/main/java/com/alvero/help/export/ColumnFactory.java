package com.alvero.help.export;

import com.alvero.annotations.NotNull;

/**
 * Names a table for export: its title and the file name its exports get.
 */
public final class ColumnFactory {
  /**
   * A table that is not exported.
   */
  @NotNull public static final ColumnFactory NO_COLUMN = new ColumnFactory("");

  @NotNull public final String title;
  /**
   * Export the table as a tree (indented rows), not as a flat list.
   */
  public boolean treeMode;

  public ColumnFactory(@NotNull String title) {
    this.title = title;
  }

  /**
   * The title with every run of characters other than letters and digits replaced by one '-', e.g.
   * "Call tree (by thread)" gives "Call-tree-by-thread".
   */
  @NotNull
  public String getFileName() {
    String name = title.replaceAll("[^\\p{L}\\p{N}]+", "-");
    name = name.replaceAll("^-|-$", "");
    return name.isEmpty() ? "table" : name;
  }
}
