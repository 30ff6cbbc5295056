/*
 * A menu action that needs no context and shows the default snapshot directory in the system file
 * manager, creating the directory first if needed.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.AppDirs;
import com.alvero.ui.SystemFileManager;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.FileUtils;

import java.io.File;

/**
 * Shows the directory that snapshots are saved to in the file manager.
 */
public final class OpenSnapshotDirectoryAction extends ActionItem {
  public OpenSnapshotDirectoryAction(@NotNull AppResources resources) {
    setTitle("Open Snapshot Directory");
    needsContext = false;
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    File dir = AppDirs.getDefaultSnapshotDir();
    // Creating the directory first gives highlight an existing path even before any snapshot has
    // been saved.
    FileUtils.createDirectories(dir);
    SystemFileManager.highlight(dir);
  }
}
