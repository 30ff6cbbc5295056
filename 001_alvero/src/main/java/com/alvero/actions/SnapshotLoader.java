package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.help.ProgressTask;
import com.alvero.method.RecentSnapshots;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.ui.common.SettingsDialog;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.io.File;

/**
 * Opens a snapshot file into a new session tab, or tells why it cannot.
 */
public final class SnapshotLoader {
  private SnapshotLoader() {
  }

  /**
   * Loads the file with the progress shown; credits runs on the event thread once the model is
   * registered. A file that cannot be opened shows the reason in an error message. With
   * "Configure deobfuscator before opening a snapshot" set, the file's deobfuscator page comes
   * first, and Cancel there opens nothing.
   */
  public static void open(@NotNull AppResources resources, @NotNull File file, @Nullable Runnable credits) {
    RecentSnapshots recentSnapshots = resources.getRecentSnapshots();
    if (resources.getOptions().deobfuscatorEnabled.get()
        && !new SettingsDialog(resources, file).showPage("Deobfuscator")) {
      return;
    }
    Deobfuscation deobfuscation = recentSnapshots.getDeobfuscation(file);
    SnapshotLoadOptions options = new SnapshotLoadOptions(deobfuscation != null ? deobfuscation : Deobfuscation.NONE);
    try {
      new ProgressTask("Opening " + file.getName() + "...", 0, monitor -> {
        monitor.setIndeterminate(true);
        recentSnapshots.open(file, options, credits);
      });
    } catch (SnapshotException e) {
      MessageDialogs.showError(e.getMessage());
    }
  }

  public static void load(@NotNull AppResources resources, @NotNull File file) {
    open(resources, file, null);
  }
}
