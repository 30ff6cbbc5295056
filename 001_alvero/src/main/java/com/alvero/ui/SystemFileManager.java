package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.util.SnapshotException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Shows files in the operating system's file manager, through java.awt.Desktop.
 */
public final class SystemFileManager {
  public static final String HIGHLIGHT_ACTION_NAME = "Show in File Manager";

  private SystemFileManager() {
  }

  /**
   * Opens the file's folder with the file selected, or where that is not supported, the folder.
   */
  public static void highlight(@NotNull File file) {
    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
      desktop.browseFileDirectory(file.getAbsoluteFile());
    } else if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
      try {
        desktop.open(file.getAbsoluteFile().getParentFile());
      } catch (IOException e) {
        throw new SnapshotException("Cannot open the folder of " + file.getPath() + ": " + e.getMessage(), e);
      }
    } else {
      throw new SnapshotException("This system offers Java no file manager to show\n" + file.getAbsolutePath());
    }
  }
}
