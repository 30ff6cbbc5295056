package com.alvero.help.export;

import com.alvero.annotations.NotNull;

/**
 * The file formats a table is exported in; extension is the file name's ending, dot included.
 */
public enum ExportFormat {
  TXT(".txt"),
  CSV(".csv"),
  HTML(".html"),
  XML(".xml");

  @NotNull public final String extension;

  ExportFormat(@NotNull String extension) {
    this.extension = extension;
  }
}
