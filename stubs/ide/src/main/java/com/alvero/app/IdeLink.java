package com.alvero.app;

import com.alvero.annotations.NotNull;
import com.alvero.method.SnapshotHeader;
import com.alvero.util.MessageDialogs;
import com.alvero.util.logging.Log;

/**
 * Stand-in for the IDE integration, the plug-in in the developer's IDE that opens a source file of
 * the profiled application. No such plug-in can be reached here, so opening a file tells the user
 * so.
 */
public final class IdeLink {
  public void open(@NotNull SnapshotHeader snapshot, @NotNull String file) {
    Log.info("No IDE integration to open " + file);
    MessageDialogs.showError("No IDE is connected to open " + file);
  }
}
